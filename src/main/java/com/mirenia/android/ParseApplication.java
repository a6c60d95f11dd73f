/*
 * Sets up crash reporting when the process starts and wraps the default uncaught-exception
 * handler, so CameraActivity.cleanUp runs before the previous handler receives the exception.
 */
package com.mirenia.android;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class ParseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // Captured before it is replaced, so the new handler can still pass the exception on to
        // the previous one.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                CameraActivity.cleanUp();
                defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        });

    }
}
