/*
 * Pairs an integer result code with a map of extras; the no-argument form starts with code 0 and
 * an empty map.
 */
package com.obmelio.phidias;

import java.util.HashMap;

public class ResultHolder {
    private int code;
    private HashMap extras;

    public ResultHolder(int code, HashMap extras) {
        this.code = code;
        this.extras = extras;
    }

    public ResultHolder() {
        extras = new HashMap();
    }

    protected void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


}
