package com.janrain.android.engage;

import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;

/**
 * Stand-in for the Janrain Engage SDK's delegate (see {@link JREngage}).
 */
public interface JREngageDelegate {
    void jrEngageDialogDidFailToShowWithError(JREngageError error);

    void jrAuthenticationCallToTokenUrlDidFail(String tokenUrl, JREngageError error, String provider);

    void jrAuthenticationDidFailWithError(JREngageError error, String provider);

    void jrAuthenticationDidNotComplete();

    void jrAuthenticationDidSucceedForUser(JRDictionary authInfo, String provider);

    void jrAuthenticationDidReachTokenUrl(String tokenUrl, HttpResponseHeaders response, String tokenUrlPayload,
            String provider);

    void jrSocialDidCompletePublishing();

    void jrSocialDidNotCompletePublishing();

    void jrSocialDidPublishJRActivity(JRActivityObject activity, String provider);

    void jrSocialPublishJRActivityDidFail(JRActivityObject activity, JREngageError error, String provider);
}
