/*
 * Shows a host-supplied Twitter sign-in page in a WebView inside a dialog and reports the outcome
 * to a DialogListener. The nested WebView client checks each navigation. A redirect to the ixlazo
 * marker is parsed into a Bundle and sent to onComplete. A url containing "denied=" triggers
 * onCancel. A load error triggers onError. Each of these outcomes also dismisses the dialog. The
 * start url and Twitter authorize pages stay inside the view, and any other link opens in an
 * external activity. A spinner shows while each page loads.
 */
package com.ixlazo.twitter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class TwitterDialog extends Dialog {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();

        void onError();
    }

    /**
     * Checked with startsWith, so the query string after it is allowed.
     */
    static final String REDIRECT_URL = "ixlazo://twitter_login_success";

    static final String LOGIN_URL = "twitter.com/oauth/authorize";

    /**
     * Matched anywhere in a navigated url, not just as a parameter name.
     */
    static final String CANCEL_URL = "denied=";

    static final String UTF8 = "UTF-8";

    static final int TWITTER_BLUE = 0x4099FF;

    /**
     * One shared params object that makes the WebView fill mContent.
     */
    static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Margins in dp, width first and then height, subtracted from the display size in onCreate.
     * Landscape uses a narrower width margin.
     */
    static final float[] DIMENSIONS_DIFF_LANDSCAPE = {20, 60};

    static final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};

    private LinearLayout mContent;

    final DialogListener mListener;

    final String mUrl;

    private WebView mWebView;

    /**
     * Package-private so the nested client can show and dismiss it. It stays null until onCreate.
     */
    ProgressDialog mSpinner;

    public TwitterDialog(Context context, String pUrl, DialogListener pDialogListener) {
        super(context);
        mUrl = pUrl;
        mListener = pDialogListener;
    }

    public static TwitterDialog createForNetworkHost(String pNetworkHost, Context pContext, DialogListener pDialogListener) throws UnsupportedEncodingException {
        // rurl carries the marker URL-encoded, as "ixlazo%3A%2F%2Ftwitter_login_success".
        String lAuthUrl = "https://" + pNetworkHost + "/v4/pages/connect/TwitterAuth.aspx?rurl=" + URLEncoder.encode(TwitterDialog.REDIRECT_URL, TwitterDialog.UTF8);
        return new TwitterDialog(pContext, lAuthUrl, pDialogListener);
    }

    /**
     * Splits "a=1&b=2" into a Bundle {a:"1", b:"2"}. A pair with no "=" gets an empty value, and a
     * value keeps any further "=".
     */
    public static Bundle decodeUrl(String s) throws UnsupportedEncodingException {
        Bundle params = new Bundle();
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                // A trailing "&" adds no entry, because split drops trailing empty strings. A
                // repeated key overwrites the earlier value.
                String v[] = parameter.split("=", 2);
                params.putString(URLDecoder.decode(v[0], TwitterDialog.UTF8), v.length > 1 ? URLDecoder.decode(v[1], TwitterDialog.UTF8) : "");
            }
        }
        return params;
    }


    private void setUpWebView() {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new TwitterWebViewClient(this));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(MATCH);
        mContent.addView(mWebView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner has to exist before setUpWebView starts loading, because onPageStarted shows
        // it.
        mSpinner = new ProgressDialog(getContext());
        mSpinner.setMessage("Loading...");
        // Android requires window features to be requested before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new LinearLayout(getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        setUpWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // Density converts the dp margins to pixels, and adding 0.5 before the int cast rounds to
        // the nearest pixel.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        float[] dimensions = (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? DIMENSIONS_DIFF_LANDSCAPE : DIMENSIONS_DIFF_PORTRAIT;
        // For example, in portrait at density 2 the width loses (int)(40*2+0.5)=80 px and the
        // height loses (int)(60*2+0.5)=120 px.
        addContentView(mContent, new LinearLayout.LayoutParams(
                display.getWidth() - ((int) (dimensions[0] * scale + 0.5f)),
                display.getHeight() - ((int) (dimensions[1] * scale + 0.5f))));
    }

    private static class TwitterWebViewClient extends WebViewClient {

        final TwitterDialog dialog;

        TwitterWebViewClient(TwitterDialog pTwitterDialog) {
            dialog = pTwitterDialog;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("Twitter-WebView", "Webview finished loading URL: " + url);
            super.onPageFinished(view, url);
            dialog.mSpinner.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("Twitter-WebView", "Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            dialog.mSpinner.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The listener hears of any load error once and the dialog closes, with no retry.
            dialog.mListener.onError();
            dialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("Twitter-WebView", "Redirect URL: " + url);
            try {
                // Only the redirect itself counts; the start url carries the marker encoded in its
                // rurl parameter.
                if (url.startsWith(TwitterDialog.REDIRECT_URL)) {
                    // Only the text after the first '?' is parsed. With no '?', indexOf returns
                    // -1, the substring starts at 0, and the whole url is parsed.
                    Bundle values = decodeUrl(url.substring(url.indexOf('?') + 1));
                    dialog.mListener.onComplete(values);
                    dialog.dismiss();
                    return true;
                } else if (url.contains(CANCEL_URL)) {
                    dialog.mListener.onCancel();
                    dialog.dismiss();
                    return true;
                } else if (url.equals(dialog.mUrl)) {
                    return false;
                } else if (url.contains(LOGIN_URL)) {
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                // A decode failure falls through to the external-view branch below.
                Log.e("Twitter-WebView", e.getMessage());
            }
            // The dialog stays open. Returning true keeps the WebView from loading this url
            // itself.
            dialog.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
    }
}
