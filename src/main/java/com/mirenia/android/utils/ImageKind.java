/*
 * Enumerates three lettered image kinds plus an UNKNOWN constant.
 */
package com.mirenia.android.utils;

public enum ImageKind {
    TYPE_A,
    TYPE_B,
    TYPE_C,
    UNKNOWN
}
