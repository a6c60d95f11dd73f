/*
 * Final holder class for shared constants; it declares no members.
 */
package com.obmelio.phidias;

public final class Constants {
}
