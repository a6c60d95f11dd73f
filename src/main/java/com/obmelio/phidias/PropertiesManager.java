/*
 * Singleton Properties table that load fills from XML. Debuggable builds first try a properties
 * file on external storage; if that is absent, or in other builds, the bundled raw resource is
 * read. A parse failure is logged, not thrown.
 */
package com.obmelio.phidias;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class PropertiesManager extends Properties {
	private static PropertiesManager instance = new PropertiesManager();
	
	public static PropertiesManager getInstance() {
		return instance;
	}

	private PropertiesManager() {
		
	}
	
	public void load(Context context) {
		InputStream in = null;
		// Tests the FLAG_DEBUGGABLE bit of the application info.
		boolean debuggable = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
		if (debuggable) {
			try {
				in = new FileInputStream("/storage/sdcard0/properties.xml");
			} catch (FileNotFoundException e) {
			}
		}
		if (in == null)
			in = context.getResources().openRawResource( ResourceIds.properties);
		try {
			// Loads into the shared instance, whatever object load was called on.
			instance.loadFromXML(in);
		} catch(IOException ex) {
			Logger.error("PropertiesManager", "Properties file missing or could not be loaded");
		}				
	}	
}
