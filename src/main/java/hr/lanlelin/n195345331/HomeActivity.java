/*
 * Hosts one video-capable WebView that shows a bundled web app and bridges it to native features.
 * onCreate configures the WebView, registers the JavaScript interface objects and the headless
 * fragments, then loads the start page. Native code talks back to the page by posting
 * WebViewLoadEvent objects on the shared bus, which onWebViewLoad turns into loadUrl calls while
 * the activity is registered, from onResume to onPause. Lifecycle callbacks also drive update
 * checks, analytics sessions, location updates and push handling, with blockUpdateAttempt and the
 * splash screen's visibility deciding which of them run.
 */
package hr.lanlelin.n195345331;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.ixlazo.UrlHandler;
import com.ixlazo.fragment.DownloadFragment;
import com.ixlazo.fragment.FacebookSessionFragment;
import com.ixlazo.javascript.ActivityIndicator;
import com.ixlazo.javascript.Advertisement;
import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.Appirater;
import com.ixlazo.javascript.Dialog;
import com.ixlazo.javascript.JavascriptAudioPlayer;
import com.ixlazo.javascript.LocationListener;
import com.ixlazo.javascript.Media;
import com.ixlazo.javascript.NativeStorage;
import com.ixlazo.javascript.PreferencesStorage;
import com.ixlazo.web.IxlaZoWebChromeClient;
import com.ixlazo.web.video.VideoEnabledWebChromeClient;
import com.ixlazo.web.video.VideoEnabledWebView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import hr.lanlelin.n195345331.event.BusProvider;
import hr.lanlelin.n195345331.event.PushReceivedEvent;
import hr.lanlelin.n195345331.event.WebViewLoadEvent;
import hr.lanlelin.n195345331.push.Push;
import hr.lanlelin.n195345331.update.UpdateManager;
import hr.lanlelin.n195345331.web.HtmlWebViewClient;

import java.io.File;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class HomeActivity extends FragmentActivity {

	private static final String TAG = HomeActivity.class.getName();
	// Fallback analytics key, used by onStart when the config has no non-empty analyticsCode
	// entry.
	private static final String DEFAULT_FLURRY_ANALYTICS_CODE = "1X43W3AVY55UWIXFI7X6";
	private static final String ANALYTICS_CODE_KEY = "analyticsCode";
	private IxlaZoWebChromeClient webChromeClient;
	private VideoEnabledWebView mWebview;
	private UpdateManager updateManager;
	private ImageView splashscreen;
	private Appirater appirater;
	/**
	 * javascript function invoked from native code
	 */
	public static final String FN_EXECUTE_REMOTE_ACTION = "executeRemoteAction";
	/**
	 * javascript function invoked from native code
	 */
	public static final String FN_ON_PAUSE = "onPause";
	/**
	 * javascript function invoked from native code
	 */
	public static final String FN_ON_RESUME = "onResume";

	/**
	 * determines if next update loading should be taken into account
	 */
	private boolean blockUpdateAttempt = false;

	// Gets the next chance, in shouldOverrideUrlLoading, at URLs the base client did not handle; a
	// false result sends the URL to openOutside.
	UrlHandler mDeviceHandler;
	// Set in onCreate, so it refers to the most recently created instance.
	public static HomeActivity mApp;
	private ActivityIndicator activityIndicator;
	// Exposed to the page as seLocation; its updates run only between onResume and onPause.
	private LocationListener mLocationListener;
	// Also receives this activity's onActivityResult calls.
	private Media media;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        Crashlytics.start(this); // TODO test
		mApp = this;

		// Handler() binds to the looper of the calling thread, which here is the main thread
		// because onCreate runs on it.
		this.updateManager = new UpdateManager(new Handler(), this);

		this.mDeviceHandler = new UrlHandler();

		this.media = new Media(this);
		
		this.mLocationListener = new LocationListener(this);
		
		appirater = new Appirater(this);
		
		activityIndicator = new ActivityIndicator(this);

		// The layout must be set before the findViewById calls below, and setupWebChromeClient
		// needs mWebview assigned, so it comes after them.
		setContentView(R.layout.main);
		
		mWebview  = (VideoEnabledWebView) findViewById(R.id.webView);
		splashscreen = (ImageView) findViewById(R.id.splashscreen);

		// Cookie syncing starts here; onPause stops it and onResume starts it again.
		CookieSyncManager.createInstance(this).startSync();

		final WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		// HTML5 API flags
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
        // These two setters exist only from API 16; older versions keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

		setupWebChromeClient();
		mWebview.setWebViewClient(new IxlaZoWebViewClient());

		mWebview.setVerticalScrollBarEnabled(true);
		mWebview.setHorizontalScrollBarEnabled(true);
		mWebview.setScrollBarStyle(VideoEnabledWebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebview.requestFocus();
		mWebview.setFocusableInTouchMode(true);

		// Each object becomes a global JavaScript object under the given name, such as seStorage,
		// for pages loaded after this call, so all of them are added before the loadUrl at the
		// end.
		mWebview.addJavascriptInterface(new PreferencesStorage(this), "seStorage");
		mWebview.addJavascriptInterface(new NativeStorage(this), "seNativeStorage");
		mWebview.addJavascriptInterface(new AndroidDevice(this), "seDevice");
		mWebview.addJavascriptInterface(new Advertisement(this), "seAdvertisement");
		mWebview.addJavascriptInterface(activityIndicator, "seActivityIndicator");
		mWebview.addJavascriptInterface(new Dialog(this), "seDialog");
        mWebview.addJavascriptInterface(new Push(this), "sePush");
		mWebview.addJavascriptInterface(media, "seMedia");
		// Receives the result of the page's navigateBack call made from onBackPressed.
		mWebview.addJavascriptInterface(new JsNavigation(), JsNavigation.JS_INTERFACE_NAME);
		mWebview.addJavascriptInterface(this.mLocationListener, "seLocation");
		mWebview.addJavascriptInterface(appirater, "seAppirater");
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.add(Fragment.instantiate(this, DownloadFragment.class.getName()), DownloadFragment.TAG);
		
        // Looking the fragment up by tag first reuses an instance that survived a recreation
        // instead of adding a second one.
        FacebookSessionFragment facebookSessionFragment = (FacebookSessionFragment) fragmentManager
                .findFragmentByTag(FacebookSessionFragment.TAG);
    	
    	if (facebookSessionFragment == null) {
    		facebookSessionFragment = (FacebookSessionFragment) Fragment.instantiate(
    				this, FacebookSessionFragment.class.getName());
    		transaction.add(facebookSessionFragment, FacebookSessionFragment.TAG);
    	}
    	
    	// Check to see if we have retained the player fragment.
    	JavascriptAudioPlayer player = (JavascriptAudioPlayer) fragmentManager.
    			findFragmentByTag(JavascriptAudioPlayer.TAG);

    	// If not retained (or first time running), we need to create and add it.
    	if (player == null) {
    		player = (JavascriptAudioPlayer) Fragment.instantiate(
    				this, JavascriptAudioPlayer.class.getName());
    		transaction.add(player, JavascriptAudioPlayer.TAG);
    	}
    	
        // All fragment additions go in one commit, which runs asynchronously, so the fragments
        // attach after onCreate returns.
        transaction.commit();
        
        // Registered whether the fragment was reused or newly created.
        mWebview.addJavascriptInterface(facebookSessionFragment, "seFacebookConnect");
        mWebview.addJavascriptInterface(player, "seAudioPlayer");

		// The web app's start page is loaded through a content URI.
		mWebview.loadUrl("content://hr.lanlelin.n195345331.provider/assets/www/index.html");
	}

    /**
     * Handles an intent carrying a push notification.
     */
    private void handlePushIntent(Intent intent) {
        if (intent == null) return;
        // Clearing the action stops onResume and hideSplashScreen, which both look for the
        // notification-opened action, from handling this intent again.
        intent.setAction("");
        // Dismiss the notification that belongs to this push.
        int notificationId = intent.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", 0);
        Log.i(TAG, "Received push notification. Alert: "
                        + intent.getStringExtra("com.urbanairship.push.ALERT")
                        + " [NotificationID=" + notificationId + "]");
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // When the intent has no notification id extra, the default 0 is the id that gets
        // cancelled.
        manager.cancel(notificationId);

        // TODO support deep linking

        Bundle bundle = intent.getExtras();
        // With an alert and no actionId only an OK button is shown; with both, the positive button
        // runs the remote action; with only an actionId the action runs at once; with neither
        // nothing more happens.
        if (bundle != null) {
            // This is the custom extra you sent with the push notification.
            final String actionId = bundle.getString("actionId");
            String alertText = bundle.getString("com.urbanairship.push.ALERT");

            if (!TextUtils.isEmpty(alertText)) {
            // Display a message popup to the user. If there's an "actionId" extra, assume it's a
            // "show message and then do action" push, and give the user the choice to immediately
            // perform the action or cancel.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(alertText);

                if (TextUtils.isEmpty(actionId)) {
                    dialog.setPositiveButton(android.R.string.ok, null);
                }
                else {
                    dialog.setPositiveButton(R.string.pushActionCaption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The event names FN_EXECUTE_REMOTE_ACTION with actionId and reaches
                            // onWebViewLoad only while this activity is registered on the bus.
                            BusProvider.getInstance().post(WebViewLoadEvent.asJsFunction(HomeActivity.FN_EXECUTE_REMOTE_ACTION, actionId));
                        }
                    });
                    dialog.setNegativeButton(R.string.pushActionCancel, null);
                }

                dialog.show();
            } else {
                if (!TextUtils.isEmpty(actionId)) {
                    BusProvider.getInstance().post(WebViewLoadEvent.asJsFunction(HomeActivity.FN_EXECUTE_REMOTE_ACTION, actionId));
                }
            }
        }
    }

	private void setupWebChromeClient()
	{
		// The chrome client gets the full-screen container and a video loading view; passing null
		// as root leaves the inflated view without a parent.
		this.webChromeClient = new IxlaZoWebChromeClient(findViewById(R.id.activity_not_responding), (ViewGroup) findViewById(R.id.webViewLayout),
				getLayoutInflater().inflate(R.layout.web_video_loading, null),
				mWebview);
		this.webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
			@Override
			public void toggledFullscreen(boolean fullscreen)
			{
				// Entering full screen lets any orientation be used and keeps the screen on;
				// leaving restores portrait. The bit operations change only these two window flags
				// and keep the others.
				if (fullscreen)
				{
					HomeActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					// setSystemUiVisibility with these flags needs API 14.
					if (Build.VERSION.SDK_INT >= 14)
					{
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
				} else
				{
					HomeActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= 14)
					{
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
				}

			}
		});

		mWebview.setWebChromeClient(this.webChromeClient);
	}

	private void tryToUpdate()
	{
		// Skips exactly one attempt after startActivityForResult; resetting the flag means the
		// following onStart checks again.
		if (blockUpdateAttempt)
		{
			blockUpdateAttempt = false;
			return;
		}

		// Boolean.valueOf gives false for a missing property or any value other than "true" in any
		// case, which turns the whole update path off.
		if(Boolean.valueOf(IxlazoApp.config.getProperty("loadLocalResources")))
		{
			// A downloaded update is unpacked now; otherwise a new check is started.
			if(updateManager.isUpdateDownloaded())
			{
				File update = updateManager.getUpdate();
				updateManager.unpackUpdate(update);
			}
			else
			{
				updateManager.checkForUpdate();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// If the chrome client consumes the back press, nothing else happens.
		if (webChromeClient.onBackPressed())
			return;

		if(mWebview != null)
		{
			// The page's navigateBack(1) result is passed to JsNavigation.onBackPressed, which
			// does the native back action only when the page reports false.
			mWebview.loadUrl("javascript:seNavigation.onBackPressed(navigateBack(1))");
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// WebView.onResume and onPause are public only from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			mWebview.onResume();
		}
		
		Bus bus = BusProvider.getInstance();
		// Registering before the post below lets this activity receive its own resume event.
		bus.register(this);

		IxlazoApp.activityResumed();
		CookieSyncManager.getInstance().startSync();

		mLocationListener.startUpdates();

		// While the splash screen is visible the page is not told about the resume and push
		// intents wait; hideSplashScreen checks the intent once the splash is hidden.
		if(splashscreen.getVisibility() != View.VISIBLE) //TODO: think how to track current state of angular controller
		{
			bus.post(WebViewLoadEvent.asJsFunction(HomeActivity.FN_ON_RESUME));

            Intent intent = getIntent();
            if (intent != null && "com.urbanairship.push.NOTIFICATION_OPENED".equals(intent.getAction())) {
                handlePushIntent(intent);
            }
		}
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		// onResume follows this call, so replacing the stored intent lets it see a push-opened
		// intent that arrived while the activity was running.
		setIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (Build.VERSION.SDK_INT >= 11) {
			mWebview.onPause();
		}
		
		Bus bus = BusProvider.getInstance();
		// Posted before unregistering so this activity still receives the event and the page gets
		// its pause call.
		bus.post(WebViewLoadEvent.asJsFunction(HomeActivity.FN_ON_PAUSE));
		bus.unregister(this);

		IxlazoApp.activityPaused();
		CookieSyncManager.getInstance().stopSync();

		mLocationListener.stopUpdates();

		// Hides any indicator shown by the page so it does not stay up while paused.
		activityIndicator.dismiss();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start; after startActivityForResult the flag makes it return once without
		// checking.
		tryToUpdate();
		
		String analyticsCode = IxlazoApp.config.getProperty(ANALYTICS_CODE_KEY);
		// A missing or empty analyticsCode property falls back to the default key.
		analyticsCode = TextUtils.isEmpty(analyticsCode) ? DEFAULT_FLURRY_ANALYTICS_CODE : analyticsCode;
		FlurryAgent.onStartSession(this, analyticsCode);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		FlurryAgent.onEndSession(this);

		// show the splashscreen if an update is ready
		if (!blockUpdateAttempt && updateManager.isUpdateDownloaded())
		{
			splashscreen.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Adds the WebView's back/forward history to the saved bundle.
		mWebview.saveState(outState);
	}

	// Exposed as seNavigation; WebView calls interface methods on a background thread, so the
	// native back action is posted to the UI thread.
	class JsNavigation
	{
		public static final String JS_INTERFACE_NAME = "seNavigation";

		@JavascriptInterface
		public void onBackPressed(boolean handled)
		{
			if (!handled)
			{
				HomeActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// HomeActivity.super skips this class's override, which would ask the page
						// again and loop.
						HomeActivity.super.onBackPressed();
					}
				});
			}
		}
	}

	// Adds error logging, certificate rejection and app URL routing on top of HtmlWebViewClient.
	class IxlaZoWebViewClient extends HtmlWebViewClient
	{
		private static final String TAG = "WebViewClient";
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.e(TAG, "Failing url: " + failingUrl + " because: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Do not load pages whose certificate could not be verified
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// The base client gets the first chance; true ends the routing here.
			boolean handled = super.shouldOverrideUrlLoading(view, url);

			if (handled)
				return true;

			// When not visible, or for about:blank, let the WebView handle the load itself.
			if (!IxlazoApp.isActivityVisible())
			{
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url))
			{
				return false;
			}
			else if (url.startsWith("external://"))
			{
				openOutside(HomeActivity.this, url.substring("external://".length()));
				return true;
			}

			if (url.startsWith("device:") && !view.getUrl().startsWith("file://"))
			{
				view.clearHistory();
			}

			if (!mDeviceHandler.handleUrl(url))
			{
				openOutside(HomeActivity.this, url);
			}

			// Every URL reaching this point returns true, so the WebView never loads it itself.
			return true;
		}
	}
	
	@Subscribe
	public void onWebViewLoad(WebViewLoadEvent e) {
		// Runs only while registered on the bus; the FN_ON_PAUSE, FN_ON_RESUME and
		// FN_EXECUTE_REMOTE_ACTION events posted in this class all end in this loadUrl.
		Log.d(TAG, "Loading url: " + e.getUrl());
		mWebview.loadUrl(e.getUrl());
	}

	/**
	 * Overrides original method b/w activity transitions.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		super.startActivityForResult(intent, requestCode, options);
		// Set after starting the activity, so the coming onStop leaves the splash hidden and the
		// next onStart skips tryToUpdate.
		blockUpdateAttempt = true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// onActivityResult runs before onResume, so this registration lets bus events reach the
		// activity while the result is handled.
		BusProvider.getInstance().register(this);
		media.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Subscribe
	public void onPushReceived(PushReceivedEvent e) {
		// Pushes delivered on the bus take the same path as a push-opened intent.
		handlePushIntent(e.getIntent());
	}

	public void hideSplashScreen()
	{
		// Hiding the splash ends the state in which onResume skips page callbacks, so the
		// push-opened intent is checked here as well.
		splashscreen.setVisibility(View.GONE);
		appirater.appLaunched();

        // check app opened through push message
        Intent intent = getIntent();
        if (intent != null && "com.urbanairship.push.NOTIFICATION_OPENED".equals(intent.getAction())) {
            handlePushIntent(intent);
        }

	}
}
