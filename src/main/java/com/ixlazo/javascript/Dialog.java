package com.ixlazo.javascript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.squareup.otto.Bus;

import hr.lanlelin.n195345331.event.BusProvider;
import hr.lanlelin.n195345331.event.MainThreadBus;
import hr.lanlelin.n195345331.event.WebViewLoadEvent;

/**
 * Wraps the confirm window
 */
public class Dialog {
	public static final String JS_INTERFACE_NAME = "seDialog";

	private final Context mContext;

	final Bus bus = new MainThreadBus(BusProvider.getInstance());

	/**
	 * Posts to the UI thread from the JS bridge thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Instantiates a new confirm window.
	 * 
	 * @param context
	 *            the context
	 */
	public Dialog(Context context) {
		super();
		mContext = context;
	}

	/**
	 * Show a dialog with one or two buttons
	 * 
	 * @param title
	 *            the dialog title
	 * @param message
	 *            the dialogue message if any
	 * @param callbacks
	 *            JS callbacks
	 * @param buttons
	 *            JS button names
	 * 
	 */
	@JavascriptInterface
	public void show(final String title, final String message, final String[] callbacks,
			final String[] buttons) {
		// The page calls in on its bridge thread; the dialog is built and shown on the UI thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					show(title, message, callbacks, buttons);
				}
			});
			return;
		}

		// buttons must be non-null and hold 1 or 2 names. Any other count is logged, and no dialog
		// or callback follows.
		int buttonNum = buttons.length;
		if (buttonNum < 1 || buttonNum > 2) {
			Log.e(JS_INTERFACE_NAME, "Unsupported number of buttons");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

		if (!TextUtils.isEmpty(message)) {
			// The message is parsed as HTML.
			builder.setMessage(Html.fromHtml(message));
		}

		// The last button is always the positive one; with two, buttons[0] is negative. callbacks
		// is indexed the same way, so it needs as many entries as buttons. Cancelling the dialog
		// fires no callback.
		final int lastButton = buttonNum - 1;
		builder.setPositiveButton(buttons[lastButton],
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						bus.post(WebViewLoadEvent
								.asJsFunction(callbacks[lastButton]));
					}
				});

		if (buttonNum > 1) {
			builder.setNegativeButton(buttons[0], new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					bus.post(WebViewLoadEvent.asJsFunction(callbacks[0]));
				}
			});
		}

		AlertDialog dialog = builder.show();

		// The message view exists only after show(). Its link movement makes links in the HTML
		// message clickable.
		TextView dialogMessage = (TextView) dialog
				.findViewById(android.R.id.message);
		if (dialogMessage != null) {
			dialogMessage.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
}
