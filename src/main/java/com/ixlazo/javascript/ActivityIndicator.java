package com.ixlazo.javascript;

import android.app.Activity;
import android.view.Window;
import android.webkit.JavascriptInterface;

import hr.lanlelin.n195345331.IxlazoApp;

/**
 * Wraps the activity indicator
 */
public class ActivityIndicator extends android.app.Dialog {
	/**
	 * JavaScript interface name
	 */
	public static final String JS_INTERFACE_NAME = "seActivityIndicator";

	/**
	 * Instantiates a new activity indicator.
	 * 
	 * @param context
	 *            the context
	 */
	public ActivityIndicator(Activity context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// App drawable used as the window background
		getWindow().setBackgroundDrawableResource(2130837646);
		// App layout holding the indicator
		setContentView(2130903073);
		setCancelable(false);
	}

	/**
	 * Hide the Activity Indicator
	 */
	@Override
	@JavascriptInterface
	public void hide() {
		super.hide();
	}

	/**
	 * Show the Activity Indicator
	 */
	@Override
	@JavascriptInterface
	public void show() {
		if (IxlazoApp.isActivityVisible()) {
			super.show();
		}
	}
}
