/*
 * Closes the screen behind the low-battery dialog: pressing the dialog's button finishes the
 * activity held by the given receiver.
 */
package com.mirenia.android;

import android.content.DialogInterface;

class BatteryDialogClickListener implements DialogInterface.OnClickListener {
    final BatteryLevelReceiver receiver;

    BatteryDialogClickListener(BatteryLevelReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        receiver.activity.finish();
    }
}
