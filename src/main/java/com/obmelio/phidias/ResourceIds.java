/*
 * Exposes the raw resource ids of the properties and tree files as constants.
 */
package com.obmelio.phidias;

public final class ResourceIds {
	public static final int properties = R.raw.properties;
	public static final int tree = R.raw.tree;

}
