package com.janrain.android.engage.types;

import java.util.HashMap;

/**
 * Stand-in for the Janrain Engage SDK's dictionary (see {@link com.janrain.android.engage.JREngage}).
 */
public class JRDictionary extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getAsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
