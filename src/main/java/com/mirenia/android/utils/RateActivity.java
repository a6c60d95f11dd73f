package com.mirenia.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.mirenia.android.R;

/**
 * The rate prompt that RateHelper opens. Each answer writes the key RateHelper reads in the
 * "<package>.rater" preferences, then closes the prompt.
 */
public class RateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_activity);

        findViewById(R.id.rate_now_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackButtonClick("rate app");
                // The flag is stored before the store page is tried, so it is kept even when no
                // store app can open the link; apply() writes in the background and does not hold
                // up finish().
                prefs().edit().putBoolean("rate_clicked", true).apply();
                openStorePage();
                finish();
            }
        });
        findViewById(R.id.rate_later_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackButtonClick("rate later");
                // Unlike the other two answers, this stores a time in milliseconds since the epoch
                // rather than a flag, so each later click overwrites it with the newer time.
                prefs().edit().putLong("date_reminder_clicked", System.currentTimeMillis()).apply();
                finish();
            }
        });
        findViewById(R.id.rate_never_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackButtonClick("rate never");
                prefs().edit().putBoolean("dont_show_clicked", true).apply();
                finish();
            }
        });
    }

    private SharedPreferences prefs() {
        // Built on each call, but the name is the same every time, so all three buttons write to
        // one private file.
        return getSharedPreferences(getPackageName() + ".rater", Context.MODE_PRIVATE);
    }

    /**
     * Opens the app's page in the store app; without one the answer is still recorded.
     */
    private void openStorePage() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            Logger.warn("Rate dialog", "no store app: " + e.getMessage());
        }
    }
}
