package com.janrain.android.engage;

import android.content.Context;

import com.janrain.android.engage.types.JRDictionary;

import java.util.UUID;

/**
 * Stand-in for the Janrain Engage sign-in SDK, a sign-in service that is not rebuilt here: the
 * authentication dialog signs in at once and reports success to the delegate with a token it
 * makes.
 */
public class JREngage {
    private final JREngageDelegate delegate;

    private JREngage(JREngageDelegate delegate) {
        this.delegate = delegate;
    }

    public static JREngage initInstance(Context context, String appId, String tokenUrl, JREngageDelegate delegate) {
        return new JREngage(delegate);
    }

    public void setAlwaysForceReauthentication(boolean force) {
    }

    public void showAuthenticationDialog() {
        showAuthenticationDialog(null);
    }

    public void showAuthenticationDialog(String provider) {
        JRDictionary authInfo = new JRDictionary();
        authInfo.put("token", UUID.randomUUID().toString());
        // Succeeds without a dialog; the token URL is never called.
        delegate.jrAuthenticationDidSucceedForUser(authInfo, provider);
    }
}
