/*
 * Lists the three tool modes FG, BG and PAN, in that ordinal order.
 */
package com.mirenia.android;

enum ToolMode {
    FG, BG, PAN;
}
