package com.ixlazo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.OpenRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.google.common.base.Joiner;
import com.squareup.otto.Bus;

import hr.lanlelin.n195345331.event.BusProvider;
import hr.lanlelin.n195345331.event.MainThreadBus;
import hr.lanlelin.n195345331.event.WebViewLoadEvent;

import java.util.Arrays;
import java.util.List;

/**
 * Headless fragment for communicating with Facebook via JavaScript library.
 */
public class FacebookSessionFragment extends Fragment implements StatusCallback {
	/**
	 * Bundle key under which the stored JS callback name survives recreation.
	 */
	private static final String JS_CALLBACK = "jsCallback";
	private String jsCallback;

	/**
	 * JavaScript interface name
	 */
	public static final String JS_INTERFACE_NAME = "seFacebookConnect";

	public static final String TAG = FacebookSessionFragment.class.getName();

	private final Bus bus = new MainThreadBus(BusProvider.getInstance());

	private boolean areAllPermissionsGranted(Session session,
			List<String> permissions) {
		for (String permission : permissions) {
			if (!session.isPermissionGranted(permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes this session, or a new one, the active session. It is opened only from a cached token;
	 * other states wait for openForRead or openForPublish.
	 */
	private Session initSession(Session session) {
		if (null == session) {
			session = new Session(getActivity());
		}
		Session.setActiveSession(session);

		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			// Open the session only if a cached token was loaded.
			session.openForRead(new OpenRequest(this).setCallback(this));
		}

		return session;
	}

	/**
	 * Facebook SDK callback called on session change.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {

		// jsCallback is never cleared here, so every later change that leaves the session open
		// re-posts the token to the same callback.
		if (session.isOpened() && !TextUtils.isEmpty(jsCallback)) {
			// Return new token to JavaScript
			bus.post(WebViewLoadEvent.asJsFunction(jsCallback,
					session.getAccessToken()));
		}
	}

	/**
	 * JavaScript API for closing session.
	 */
	@JavascriptInterface
	public void close(final String ignore) {
		// The argument is ignored. The token is cleared as well, so a later init does not reopen
		// this session.
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * JavaScript API for getting active session data.
	 */
	@JavascriptInterface
	public void getActiveSession(final String jsCallback) {
		Session session = Session.getActiveSession();

		// A callback with no arguments means there is no open session.
		if (session == null || !session.isOpened()) {
			bus.post(WebViewLoadEvent.asJsFunction(jsCallback));
		} else {
			// Permissions are passed as a comma separated list
			String token = session.getAccessToken();
			// For example, permissions [email, user_likes] become "email,user_likes".
			String permissions = Joiner.on(",").skipNulls().join(session.getPermissions());
			bus.post(WebViewLoadEvent.asJsFunction(jsCallback, token,
					permissions));
		}

	}

	/**
	 * JavaScript API for setting the application id and initializing the
	 * session.
	 */
	@JavascriptInterface
	public void init(final String appId) {
		// An empty app id is ignored. The id must be set before a session can be created.
		if (!TextUtils.isEmpty(appId)) {
			Settings.setApplicationId(appId);
			initSession(Session.getActiveSession());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without an active session the result is only logged and then dropped.
		if (null == Session.getActiveSession()) {
			Crashlytics.log(Log.ERROR, TAG,
					"Facebook active session is null with requestCode: "
							+ requestCode + ", resultCode: " + resultCode
							+ ", data: " + data);
			return;
		}
		Session.getActiveSession().onActivityResult(getActivity(), requestCode,
				resultCode, data);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		Session session = Session.getActiveSession();

		// A session is restored only if an app id was already set in this process. Otherwise it
		// waits for the JS init call.
		if (session == null && !TextUtils.isEmpty(Settings.getApplicationId())) {
			if (bundle != null) {
				session = Session.restoreSession(getActivity(), null, this,
						bundle);
			}

			initSession(session);
		}

		if (bundle != null) {
			jsCallback = bundle.getString(JS_CALLBACK);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Read back by restoreSession in onCreate.
		Session.saveSession(Session.getActiveSession(), bundle);
		bundle.putString(JS_CALLBACK, jsCallback);
	}

	@Override
	public void onStart() {
		super.onStart();
		Session session = Session.getActiveSession();
		if (session != null) {
			// Callbacks are registered only between onStart and onStop. Changes outside that
			// window do not reach call().
			session.addCallback(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(this);
		}
	}

	/**
	 * JavaScript API for requesting publish permissions.
	 */
	@JavascriptInterface
	public void openForPublish(final String permissions,
			final String jsCallback) {
		this.jsCallback = jsCallback;
		// permissions must be non-null. Entries are not trimmed, so "a, b" yields " b".
		List<String> permissionList = Arrays.asList(permissions.split(","));

		Session session = Session.getActiveSession();

		// Session neither open nor closed: open it with the permissions. Open session: ask only
		// for missing ones, else return the token at once. No session or a closed one:
		// openActiveSession with login UI allowed.
		if (session != null && !session.isOpened() && !session.isClosed()) {
			OpenRequest openRequest = new OpenRequest(this)
					.setCallback(this);
			openRequest.setPermissions(permissionList);
			session.openForPublish(openRequest);
		} else if (session != null && session.isOpened()) {
			// New permissions can be requested only if session is already
			// opened and user not added all of them yet
			if (!areAllPermissionsGranted(session, permissionList)) {
				session.requestNewPublishPermissions(new NewPermissionsRequest(
						this, permissionList).setCallback(this));
			} else {
				bus.post(WebViewLoadEvent.asJsFunction(this.jsCallback,
						session.getAccessToken()));
			}
		} else {
			Session.openActiveSession(getActivity(), this, true,
					permissionList, this);
		}
	}

	/**
	 * JavaScript API for requesting read permissions.
	 */
	@JavascriptInterface
	public void openForRead(final String permissions, final String jsCallback) {
		this.jsCallback = jsCallback;
		// Same three branches as openForPublish, but for read permissions.
		List<String> permissionList = Arrays.asList(permissions.split(","));

		Session session = Session.getActiveSession();

		if (session != null && !session.isOpened() && !session.isClosed()) {
			// session.openForRead will open session and request permissions
			// also. No need to request permissions separately
			OpenRequest openRequest = new OpenRequest(this)
					.setCallback(this);
			openRequest.setPermissions(permissionList);
			session.openForRead(openRequest);
		} else if (session != null && session.isOpened()) {
			// New permissions can be requested only if session is already
			// opened and user not added all of them yet
			if (!areAllPermissionsGranted(session, permissionList)) {
				session.requestNewReadPermissions(new NewPermissionsRequest(
						this, permissionList).setCallback(this));
			} else {
				bus.post(WebViewLoadEvent.asJsFunction(this.jsCallback,
						session.getAccessToken()));
			}
		} else {
			Session.openActiveSession(getActivity(), this, true,
					permissionList, this);
		}
	}

}
