package com.ixlazo;

import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command from the page: device://ui/&lt;method&gt;?&lt;URL-encoded JSON parameters&gt; or
 * device://load/&lt;method&gt;?...
 */
public class DeviceUrl {
    private static final String TAG = DeviceUrl.class.getName();

    private final String method;
    private final String params;

    public DeviceUrl(String url) {
        // Only the first '?' splits path from query, so a '?' inside the parameters stays part of
        // them.
        int query = url.indexOf('?');
        String path = query < 0 ? url : url.substring(0, query);
        method = path.substring(path.lastIndexOf('/') + 1);
        // Decoded once here, so getParamsJson parses plain JSON text.
        params = query < 0 ? "" : Uri.decode(url.substring(query + 1));
    }

    public String getMethod() {
        return method;
    }

    /**
     * The parameters carried in the query, an empty object when there are none or they can't be
     * read.
     */
    public JSONObject getParamsJson() {
        if (params.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(params);
        } catch (JSONException e) {
            Log.e(TAG, "Not a JSON object: " + params, e);
            return new JSONObject();
        }
    }
}
