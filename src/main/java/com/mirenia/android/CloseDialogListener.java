/*
 * Handles a dialog button press by dismissing the dialog, incrementing the stored crash count
 * through RateHelper, and then finishing the owner's activity.
 */
package com.mirenia.android;

import android.content.DialogInterface;

import com.mirenia.android.utils.RateHelper;

class CloseDialogListener implements DialogInterface.OnClickListener {
    final CameraActivity owner;

    CloseDialogListener(CameraActivity cameraActivity) {

        owner = cameraActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        RateHelper.incrementCrashCount(owner.activity);
        owner.activity.finish();
    }
}
