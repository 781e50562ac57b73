/*
 * Counts launches in private preferences and, from the fifth launch on, shows a three-button
 * dialog on each launch until the user rates or declines. Rate and No thanks set the done flag
 * that stops all counting; Later resets the count to zero, so the prompt returns five launches
 * later.
 */
package com.ixlazo.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import hr.lanlelin.n195345331.R;

/**
 * Asks the user to rate the app after a number of launches, unless the user rated it or
 * declined before.
 */
public class Appirater {
	public static final String JS_INTERFACE_NAME = "seAppirater";
	static final int LAUNCHES_UNTIL_PROMPT = 5;

	private static final String PREFS = "appirater";
	private static final String LAUNCH_COUNT = "launchCount";
	private static final String DONE = "done";

	private final Activity activity;
	private final SharedPreferences prefs;

	public Appirater(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void appLaunched() {
		if (prefs.getBoolean(DONE, false)) {
			return;
		}
		// The stored count starts at 0, so the first call stores 1 and the prompt first shows when
		// 5 is stored; a dialog dismissed without a button leaves the count at 5 or more, so the
		// next launch prompts again.
		int launches = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		prefs.edit().putInt(LAUNCH_COUNT, launches).commit();
		if (launches >= LAUNCHES_UNTIL_PROMPT) {
			showPrompt();
		}
	}

	private void showPrompt() {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.appiraterTitle)
				.setMessage(R.string.appiraterMessage)
				.setPositiveButton(R.string.appiraterRate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONE, true).commit();
						// Opens the market: details page for this package.
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				})
				.setNeutralButton(R.string.appiraterLater, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putInt(LAUNCH_COUNT, 0).commit();
					}
				})
				.setNegativeButton(R.string.appiraterNoThanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONE, true).commit();
					}
				})
				.show();
	}
}
