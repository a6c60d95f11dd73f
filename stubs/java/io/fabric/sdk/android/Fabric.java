/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android.Fabric), which no registry serves. It keeps
 * what is registered and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static Fabric instance;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    /**
     * Registers the kits for the application; a later call replaces the earlier registration.
     */
    public static Fabric with(Context context, Kit... kits) {
        instance = new Fabric(context.getApplicationContext(),
                Collections.unmodifiableList(Arrays.asList(kits)));
        return instance;
    }
}
