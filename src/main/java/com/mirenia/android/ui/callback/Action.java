package com.mirenia.android.ui.callback;

/**
 * A deferred step; RotateDialogsLayout runs its actions on each touch-down.
 */
public interface Action {
    void run();
}
