/*
 * Stand-in for the Fabric SDK's kit type (io.fabric.sdk.android.Kit), which no registry serves.
 */
package io.fabric.sdk.android;

/**
 * A module that Fabric.with registers.
 */
public abstract class Kit {
}
