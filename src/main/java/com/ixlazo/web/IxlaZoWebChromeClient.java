/*
 * Gives the app its own chrome client type while all fullscreen video handling comes unchanged
 * from VideoEnabledWebChromeClient, which receives the same four arguments.
 */
package com.ixlazo.web;

import android.view.View;
import android.view.ViewGroup;

import com.ixlazo.web.video.VideoEnabledWebChromeClient;
import com.ixlazo.web.video.VideoEnabledWebView;

public class IxlaZoWebChromeClient extends VideoEnabledWebChromeClient {
    public IxlaZoWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView,
            VideoEnabledWebView webView) {
        super(activityNonVideoView, activityVideoView, loadingView, webView);
    }
}
