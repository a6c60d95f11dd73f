/*
 * Launch screen that, after 300 ms, starts FragmentsActivity and finishes itself, so back doesn't
 * return here. The splash layout is set only when AppSettings reports this isn't the first run; on
 * a first run no content view is set during the delay.
 */
package com.mirenia.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.mirenia.android.AppSettings;
import com.mirenia.android.FragmentsActivity;
import com.mirenia.android.R;

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds before FragmentsActivity starts.
     */
    private static int splashDelay = 300;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppSettings.getInstance(this).isFirstRun()) {
            setContentView(R.layout.splash_screen);
        }

        // new Handler() binds to the current thread's looper, the main thread in onCreate, so the
        // runnable runs there.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashScreen.this,FragmentsActivity.class);
                SplashScreen.this.startActivity(mainIntent);
                SplashScreen.this.finish();
            }
        }, splashDelay);
    }
}
