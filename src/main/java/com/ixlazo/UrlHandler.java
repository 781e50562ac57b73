/*
 * Routes a web URL to the UI or load handler by its prefix and reports whether either one took it;
 * a URL that DeviceUrl cannot parse is logged and rejected.
 */
package com.ixlazo;

import android.util.Log;

public class UrlHandler {

    DeviceUiHandler uiHandler = new DeviceUiHandler();
    DeviceLoadHandler loadHandler = new DeviceLoadHandler();

    public boolean handleUrl(String url) {
        DeviceUrl deviceUrl = null;

        try {
            deviceUrl = new DeviceUrl(url);
        } catch (Exception e) {
            Log.e("UrlHandler", e.getMessage(), e);
            return false;
        }

        boolean handled = false;

        if (DeviceUiHandler.canHandle(url)) {
            uiHandler.handle(url);
            handled = true;
        } else if (DeviceLoadHandler.canHandle(url)) {
            loadHandler.handle(deviceUrl);
            handled = true;
        }

        return handled;
    }
}
