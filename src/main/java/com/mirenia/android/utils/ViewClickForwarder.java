package com.mirenia.android.utils;

import android.view.View;

/**
 * Click listener that passes each click on to the target view, so a larger area acts like it.
 */
public class ViewClickForwarder implements View.OnClickListener {
    private final View target;

    public ViewClickForwarder(View target) {
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        target.performClick();
    }
}
