package com.ixlazo.javascript;

import android.content.Context;

/**
 * The page's seNativeStorage bridge.
 */
public class NativeStorage {
	public NativeStorage(Context context) {
	}
}
