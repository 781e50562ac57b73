package com.ixlazo.javascript;

import android.content.Context;

/**
 * The page's seStorage bridge.
 */
public class PreferencesStorage {
	public PreferencesStorage(Context context) {
	}
}
