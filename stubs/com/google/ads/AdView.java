package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's SDK banner, an ad service that is not rebuilt here: a plain
 * coloured strip with the word "Ad" that logs each ad request.
 */
public class AdView extends TextView {
    private static final String TAG = "AdView";

    private final String adUnitId;

    public AdView(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 213, 79));
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Only logs; unlike the SDK, no ad is fetched.
     */
    public void loadAd() {
        Log.i(TAG, "loadAd " + adUnitId);
    }
}
