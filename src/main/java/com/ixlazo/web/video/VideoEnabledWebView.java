/*
 * A plain WebView subclass that adds nothing but its type.
 */
package com.ixlazo.web.video;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The page's WebView, whose videos play fullscreen through {@link VideoEnabledWebChromeClient}.
 */
public class VideoEnabledWebView extends WebView {
    /**
     * The constructors mirror View's, so the view can be created in code or inflated from layout
     * XML.
     */
    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
