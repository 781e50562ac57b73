/*
 * Builds a banner fragment for one ad unit and loads an ad as soon as its view exists. The factory
 * stores the unit id in the fragment's arguments, and the view reads it back from there each time
 * it is created.
 */
package com.ixlazo.fragment.ads;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.ads.AdView;

/**
 * Shows one ad unit's banner.
 */
public class AdvertisementFragment extends Fragment {
    public static final String PROVIDER_ADMOB = "admob";
    private static final String ARG_UNIT_ID = "unitId";

    private AdView adView;

    public static class Factory {
        /**
         * @return the fragment for the unit, or null for a provider this app doesn't know
         */
        public static AdvertisementFragment create(FragmentActivity activity, String provider, String unitId) {
            // Any provider other than the one constant, null included, gets no fragment, so
            // callers must handle a null result.
            if (!PROVIDER_ADMOB.equals(provider)) {
                return null;
            }
            Bundle args = new Bundle();
            args.putString(ARG_UNIT_ID, unitId);
            return (AdvertisementFragment) Fragment.instantiate(activity, AdvertisementFragment.class.getName(), args);
        }
    }

    public String getUnitId() {
        return getArguments().getString(ARG_UNIT_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adView = new AdView(getActivity(), getUnitId());
        load();
        return adView;
    }

    /**
     * Asks for a new ad.
     */
    public void load() {
        // Before onCreateView there is no view to load into, so the call does nothing.
        if (adView != null) {
            adView.loadAd();
        }
    }
}
