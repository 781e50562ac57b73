/*
 * Lets the page open the system picker for an image and receive the chosen item's URI in a
 * JavaScript callback. pickImage remembers the callback name and starts the picker; the callback
 * runs only when the activity hands its result to onActivityResult.
 */
package com.ixlazo.javascript;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.squareup.otto.Bus;

import hr.lanlelin.n195345331.event.BusProvider;
import hr.lanlelin.n195345331.event.MainThreadBus;
import hr.lanlelin.n195345331.event.WebViewLoadEvent;

/**
 * Lets the page pick media from the device.
 */
public class Media {
	public static final String JS_INTERFACE_NAME = "seMedia";
	static final int REQUEST_PICK_IMAGE = 0x4d01;

	private final Bus bus = new MainThreadBus(BusProvider.getInstance());
	private final Activity activity;
	private String pickCallback;

	public Media(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Opens the system picker for an image; the picked item's URI goes to the JS callback.
	 */
	@JavascriptInterface
	public void pickImage(String callback) {
		// Only one callback is kept, so a second pick before the first result replaces it.
		pickCallback = callback;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled pick or a result without data posts nothing, so the callback is not called.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && intent != null
				&& intent.getData() != null) {
			bus.post(WebViewLoadEvent.asJsFunction(pickCallback, intent.getData().toString()));
		}
	}
}
