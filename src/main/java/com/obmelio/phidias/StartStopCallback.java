/*
 * Pair of notifications for a start event and a stop event.
 */
package com.obmelio.phidias;

public interface StartStopCallback {
    public void onStart();
    public void onStop();
}
