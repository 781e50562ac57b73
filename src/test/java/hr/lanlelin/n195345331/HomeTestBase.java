/*
 * Before each test a new home activity is launched, resumed and made visible, and its controller,
 * activity and WebView are kept for subclasses. Every helper that reads a result first runs the
 * main looper, so work the activity posted has finished before the read.
 */
package hr.lanlelin.n195345331;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A HomeActivity started as the launcher starts it, and the page's ways into the app.
 */
public abstract class HomeTestBase {
    protected ActivityController<HomeActivity> controller;
    protected HomeActivity activity;
    protected WebView webView;

    @Before
    public void startHome() {
        controller = AppStart.launch().resume().visible();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    /** Navigates the page to the URL as the WebView would. */
    protected boolean navigate(String url) {
        // Returns whether the app's WebViewClient claimed the URL instead of letting the WebView
        // load it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    @SuppressWarnings("unchecked")
    protected <T> T bridge(String name) {
        // The cast is unchecked, so the caller's target type must match the object registered
        // under that name, or the assignment throws ClassCastException.
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    protected String lastLoaded() {
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected Intent nextStartedActivity() {
        idle();
        // Each call removes one started intent from the queue and returns null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
