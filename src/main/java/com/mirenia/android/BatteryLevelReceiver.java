/*
 * Watches battery broadcasts and, once the charge falls to one percent or below, shows an alert on
 * the activity whose only button finishes it. Outside touches cannot dismiss the alert.
 */
package com.mirenia.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BatteryLevelReceiver extends BroadcastReceiver {
    final FragmentsActivity activity;

    public BatteryLevelReceiver(FragmentsActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equalsIgnoreCase(intent.getAction())) {
            int current = intent.getIntExtra("level", -1);
            int total = intent.getIntExtra("scale", -1);
            // Level over scale gives the charged fraction; for example level 1 with scale 100
            // gives 0.01, which passes the check below.
            float batteryPercent = (float) current / total;
            if (batteryPercent <= 0.01f) { // 1% battery !!
                // The dialog is stored on the activity, so repeated broadcasts while it is showing
                // do not stack more dialogs. A new one is built only when none exists or the old
                // one is no longer showing.
                if (activity.dialog == null || activity.dialog.isShowing() == false) {
                    Log.e("BatteryLevelReceiver", "GOT LOW BATTERY WARNING");
                    activity.dialog = new AlertDialog.Builder(context).create();
                    activity.dialog.setTitle("Low Battery Warning");
                    activity.dialog.setMessage("Battery too low. Exiting the app.");
                    activity.dialog.setCanceledOnTouchOutside(false);
                    activity.dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CLOSE",
                            new BatteryDialogClickListener(this));
                    activity.dialog.show();
                }
            }
        }
    }
}
