package hr.lanlelin.n195345331.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the links that belong to other apps (phone, mail, messages, maps, market) in the app
 * that handles them.
 */
public class HtmlWebViewClient extends WebViewClient {
    /**
     * Plain prefix match, case-sensitive, so "TEL:" is not caught.
     */
    private static final String[] CUSTOM_SCHEMES = {"tel:", "mailto:", "sms:", "geo:", "market:"};

    /**
     * Opens the url in the app that views it; when no installed app does, that is only logged.
     */
    public static void openOutside(Context ctx, String url) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(HtmlWebViewClient.class.getName(), "No app opens " + url, e);
        }
    }

    /**
     * True means the url went to another app and the WebView must not load it. False, and a null
     * url, leave loading to the WebView.
     */
    public static boolean handleCustomScheme(String url, Context ctx) {
        if (url == null) {
            return false;
        }
        for (String scheme : CUSTOM_SCHEMES) {
            if (url.startsWith(scheme)) {
                openOutside(ctx, url);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // False lets the WebView load http(s) and every other url itself.
        return handleCustomScheme(url, view.getContext());
    }
}
