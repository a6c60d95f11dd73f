/*
 * Receives a ResultHolder that carries a result code and extras.
 */
package com.obmelio.phidias;

public interface ResultCallback {
    public void onResult(ResultHolder holder);
}
