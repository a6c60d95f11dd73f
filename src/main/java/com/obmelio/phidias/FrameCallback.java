package com.obmelio.phidias;

import java.util.List;

/**
 * Delivers a raw list of points together with a float array of size.
 */
public interface FrameCallback {
    public void onFrameData(List points, float[] size);
}
