package com.ixlazo.javascript;

import android.app.Activity;
import android.view.Window;
import android.webkit.JavascriptInterface;

import hr.lanlelin.n195345331.IxlazoApp;
import hr.lanlelin.n195345331.R;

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
		// The background drawable is set on the window before the content view is inflated.
		getWindow().setBackgroundDrawableResource(R.drawable.activity_indicator_background);
		setContentView(R.layout.activity_indicator);
		// Back key and outside touches cannot dismiss it; only hide() closes it.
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
		// Ignored while the app reports no visible activity. A later call is needed to show it.
		if (IxlazoApp.isActivityVisible()) {
			super.show();
		}
	}
}
