/*
 * Decides whether to show a rating prompt and launches RateActivity when it does, keeping its
 * state in a private preferences file named after the package plus ".rater". shouldShowRateDialog
 * reads the decline, rated and reminder entries and the crash counter stored there, then compares
 * elapsed days and the AppSettings saved picture count against integer resources. In test mode the
 * prompt opens on every call. incrementCrashCount feeds the counter that can veto the prompt.
 */
package com.mirenia.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.mirenia.android.R;
import com.mirenia.android.AppSettings;

import java.util.concurrent.TimeUnit;

public class RateHelper {
    public static boolean shouldShowRateDialog(Context context) {
        boolean testmode = context.getResources().getBoolean(R.bool.rater_test_mode);
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + ".rater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stays at the current time if the install time can't be read, which makes the waiting
        // period zero days.
        long date_first_startup = System.currentTimeMillis();
        // With no stored reminder date this is 0, so elapsed days count from the epoch and the
        // reminder check passes.
        long date_last_showed = prefs.getLong("date_reminder_clicked", 0);

        try {
            date_first_startup = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reset the crash counter whenever the app version changes
        try {
            int version = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            if (prefs.getInt("versioncode", 0) != version) {
                editor.putInt("app_crashed", 0);
            }
            editor.putInt("versioncode", version);
            editor.apply();
        } catch (Exception e) {
        }
        boolean dont_show_selected = prefs.getBoolean("dont_show_clicked", false);
        boolean already_rated = prefs.getBoolean("rate_clicked", false);
        // toDays truncates: 6 days 23 hours since install counts as 6, so with a 7-day setting the
        // prompt still waits.
        boolean waiting_period_past = TimeUnit.MILLISECONDS.toDays(
                System.currentTimeMillis() - date_first_startup
        ) >= context.getResources().getInteger(R.integer.rater_days_until_prompt);
        boolean reminder_period_past = TimeUnit.MILLISECONDS.toDays(
                System.currentTimeMillis() - date_last_showed)
                >= context.getResources().getInteger(R.integer.rater_days_before_reminding);
        boolean saved_pictures_reached = AppSettings.getInstance(context).getSavedPictureCount()
                >= context.getResources().getInteger(R.integer.rater_pictures_saved_until_prompt);
        // Strictly greater: with a crash limit of 3, a fourth recorded crash is needed to suppress
        // the prompt.
        boolean app_crashed = prefs.getInt("app_crashed", 0) >
                context.getResources().getInteger(R.integer.rater_crash_limit);

        // Test mode opens the prompt before logging each condition with its raw value, whatever
        // those conditions are.
        if (testmode) {
            openRateActivity(context);

            Logger.info("Rate dialog", "dontShowSelected:" + dont_show_selected);
            Logger.info("Rate dialog", "alreadyRated:" + already_rated);

            Logger.info("Rate dialog", "waitingPeriodPast:" + waiting_period_past + "(" +
                    TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date_first_startup) + ")");
            Logger.info("Rate dialog", "reminderPeriodPast:" + reminder_period_past + "(" +
                    TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date_last_showed) + ")");
            Logger.info("Rate dialog", "pictureCountReached:" + saved_pictures_reached + "(" +
                    AppSettings.getInstance(context).getSavedPictureCount() + ")");
            Logger.info("Rate dialog", "appCrashedLimitPassed:" + app_crashed + "(" +
                    prefs.getInt("app_crashed", 0) + ")");

            return true;
        } else if (!dont_show_selected && !already_rated && waiting_period_past &&
                reminder_period_past &&
                saved_pictures_reached && !app_crashed) {
            // Reached only when all conditions hold: not declined, not rated, both periods
            // elapsed, enough pictures saved and crashes within the limit.
            openRateActivity(context);
            return true;
        }
        return false;
    }

    /**
     * A missing key starts from zero, so the first call stores 1.
     */
    public static void incrementCrashCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + ".rater", Context.MODE_PRIVATE);
        int crash_count = prefs.getInt("app_crashed", 0);
        prefs.edit().putInt("app_crashed", ++crash_count).apply();
    }

    @SuppressLint("NewApi")
    private static void openRateActivity(Context context) {
        Intent intent = new Intent(context, RateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        context.startActivity(intent);
    }
}
