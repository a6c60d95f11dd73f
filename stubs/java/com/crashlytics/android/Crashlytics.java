/*
 * Stand-in for the Crashlytics crash reporter (com.crashlytics.android.Crashlytics), which no
 * registry serves. Registered through Fabric.with; it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
