package com.ixlazo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.janrain.android.engage.JREngage;
import com.janrain.android.engage.JREngageDelegate;
import com.janrain.android.engage.JREngageError;
import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;
import com.ixlazo.twitter.TwitterDialog;
import com.squareup.otto.Bus;

import hr.lanlelin.n195345331.HomeActivity;
import hr.lanlelin.n195345331.R;
import hr.lanlelin.n195345331.event.BusProvider;
import hr.lanlelin.n195345331.event.MainThreadBus;
import hr.lanlelin.n195345331.event.WebViewLoadEvent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUiHandler {
    /**
     * Prefix that canHandle tests; UrlHandler checks it before the load prefix.
     */
    public static final String URL_PREFIX = "device://ui/";

    static final String TAG = DeviceUiHandler.class.getName();

    private static final String METHOD_SHOW_TOAST = "showToast";
    private static final String METHOD_SHOW_SHARE_MENU = "showShareMenu";
    private static final String METHOD_HIDE_SPLASH_SCREEN = "hideSplashScreen";
    private static final String METHOD_HIDE_KEYBOARD = "hideKeyboard";
    private static final String METHOD_SHOW_JAN_RAIN_DIALOG = "showJanRainDialog";
    private static final String METHOD_SHOW_TWITTER_DIALOG = "showTwitterDialog";

    private static final String PARAM_TEXT = "text";
    private static final String PARAM_URL = "url";
    private static final String PARAM_CALLBACK = "callback";

    private static final String PARAM_SUBJECT = "subject";
    private static final String PARAM_SHARE_TITLE = "shareTitle";

    /**
     * Bus wrapping the shared BusProvider instance; the sign-in listeners post their results
     * through it after the handler method has already returned.
     */
    final Bus bus = new MainThreadBus(BusProvider.getInstance());

    public static boolean canHandle(String url) {
        return url.startsWith(DeviceUiHandler.URL_PREFIX);
    }

    private void handleHideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                HomeActivity.mApp.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the window token of the activity's webView view to identify the window whose
        // keyboard is hidden; flags 0 add no conditions.
        inputManager.hideSoftInputFromWindow(HomeActivity.mApp
                .findViewById(R.id.webView).getApplicationWindowToken(), 0);
    }

    private void handleShowJanRainDialog(DeviceUrl command) throws JSONException {
        JSONObject json = command.getParamsJson();
        // callback, appId and providers are all required; a missing one throws before JREngage is
        // initialised.
        final String callback = json.getString(PARAM_CALLBACK);
        String appId = json.getString("appId");
        String providers = json.getString("providers");

        // Only the success callback reaches the page; every failure, cancellation and publishing
        // event is just logged, so the JavaScript callback is never called in those cases.
        JREngage engage = JREngage.initInstance(HomeActivity.mApp, appId, null, new JREngageDelegate() {
            @Override
            public void jrEngageDialogDidFailToShowWithError(JREngageError error) {
                Log.e(TAG, "engage fail");
            }

            @Override
            public void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error,
                                                              String provider) {
                Log.e(TAG, "engage fail");
            }

            @Override
            public void jrAuthenticationDidFailWithError(JREngageError error, String provider) {
                Log.e(TAG, "engage fail");
            }

            @Override
            public void jrAuthenticationDidNotComplete() {
                Log.e(TAG, "engage fail");
            }

            @Override
            public void jrAuthenticationDidSucceedForUser(JRDictionary auth_info, String provider) {
                String token = auth_info.getAsString("token");
                // The callback receives the token field of the auth info as its argument, carried
                // by a WebViewLoadEvent.
                bus.post(WebViewLoadEvent.asJsFunction(callback, token));
            }

            @Override
            public void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response,
                                                         String tokenUrlPayload, String provider) {
                Log.d(TAG, "JR did publish");

            }

            @Override
            public void jrSocialDidCompletePublishing() {
                Log.d(TAG, "JR did publish");
            }

            @Override
            public void jrSocialDidNotCompletePublishing() {
                Log.e(TAG, "JR fail");
            }

            @Override
            public void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider) {
                Log.d(TAG, "JR did publish");
            }

            @Override
            public void jrSocialPublishJRActivityDidFail(JRActivityObject activity, JREngageError error,
                                                         String provider) {
                Log.e(TAG, "JR fail");
            }
        });

        // Requests reauthentication on every dialog rather than reusing a prior sign-in.
        engage.setAlwaysForceReauthentication(true);

        // An empty providers string shows the default dialog; otherwise the list is lowercased
        // first, so ABC,Def becomes abc,def.
        if (TextUtils.isEmpty(providers) || providers.equals("")) {
            engage.showAuthenticationDialog();
        } else {
            providers = providers.toLowerCase();
            engage.showAuthenticationDialog(providers);
        }
    }

    private void handleShowShareMenu(DeviceUrl command) {
        JSONObject json = command.getParamsJson();
        // optString returns an empty string for missing keys, so every field here is optional and
        // no JSONException can occur.
        String title = json.optString(PARAM_SHARE_TITLE);
        String subject = json.optString(PARAM_SUBJECT);
        String text = json.optString(PARAM_TEXT);
        String url = json.optString(PARAM_URL);

        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(text)) {
                text += " ";
            }

            text += url;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);

        // Wrapping the send in a chooser makes the user pick a target each time; its title is
        // shareTitle, which may be empty.
        HomeActivity.mApp.startActivity(Intent.createChooser(share, title));
    }

    private void handleShowToast(DeviceUrl command) throws JSONException {
        // A missing text key throws JSONException here, so no toast is shown and handle logs the
        // error.
        Toast toast = Toast.makeText(HomeActivity.mApp.getApplicationContext(),
                command.getParamsJson().getString(PARAM_TEXT),
                Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    private void handleShowTwitterDialog(DeviceUrl command) throws JSONException {
        JSONObject json = command.getParamsJson();
        String networkHost = json.getString("networkHost");
        final String callback = json.getString(PARAM_CALLBACK);

        try {
            // networkHost is passed to TwitterDialog.createForNetworkHost; an
            // UnsupportedEncodingException from it is logged and ends the command without a
            // dialog.
            TwitterDialog twitterDialog = TwitterDialog.createForNetworkHost(networkHost,
                    HomeActivity.mApp, new TwitterDialog.DialogListener() {

                        @Override
                        public void onCancel() {
                            Log.d(TAG, "Twitter cancel");
                        }

                        @Override
                        public void onComplete(Bundle values) {
                            String oauthToken = values.getString("oauth_token");
                            String oauthVerifier = values.getString("oauth_verifier");

                            // The callback is called with the token and then the verifier only
                            // when both are non-empty; otherwise, as on cancel or error, the page
                            // hears nothing.
                            if (!TextUtils.isEmpty(oauthToken) && !TextUtils.isEmpty(oauthVerifier)) {
                                bus.post(WebViewLoadEvent.asJsFunction(callback,
                                        oauthToken, oauthVerifier));
                            }
                        }

                        @Override
                        public void onError() {
                            Log.e(TAG, "Twitter error!");
                        }
                    });

            twitterDialog.show();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Takes the raw string, unlike DeviceLoadHandler, and parses it again into a DeviceUrl; an
     * unknown method is only logged at debug level.
     */
    public void handle(String url) {
        DeviceUrl command = new DeviceUrl(url);

        try {
            String method = command.getMethod();
            if (METHOD_SHOW_TOAST.equals(method)) {
                handleShowToast(command);
            } else if (METHOD_SHOW_SHARE_MENU.equals(method)) {
                handleShowShareMenu(command);
            } else if (METHOD_HIDE_SPLASH_SCREEN.equals(method)) {
                HomeActivity.mApp.hideSplashScreen();
            } else if (METHOD_HIDE_KEYBOARD.equals(method)) {
                handleHideKeyboard();
            } else if (METHOD_SHOW_JAN_RAIN_DIALOG.equals(method)) {
                handleShowJanRainDialog(command);
            } else if (METHOD_SHOW_TWITTER_DIALOG.equals(method)) {
                handleShowTwitterDialog(command);
            } else {
                Log.d(TAG, "Don't know how to handle: " + method);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
