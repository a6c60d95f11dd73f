/*
 * Two-level priority value with the constants HIGH and LOW.
 */
package com.mirenia.android.utils;

public enum Priority {
    HIGH,
    LOW
}
