package com.ixlazo.javascript;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.ixlazo.fragment.ads.AdvertisementFragment;

import hr.lanlelin.n195345331.R;

/**
 * Ad fragments are tagged with the provider name, so there is at most one per provider.
 */
public class Advertisement {
	/**
	 * JavaScript interface name
	 */
	public static final String JS_INTERFACE_NAME = "seAdvertisement";

	private final FragmentManager fragmentManager;
	private final FragmentActivity activity;

	public Advertisement(FragmentActivity activity) {
		this.activity = activity;
		fragmentManager = activity.getSupportFragmentManager();
	}

	/**
	 * Hides the advertisement
	 * 
	 * @param provider
	 *            advertisement type
	 */
	@JavascriptInterface
	public void hide(String provider) {
		Log.d(JS_INTERFACE_NAME, "hide(provider=" + provider + ")");

		// Committed only when something changes; otherwise the transaction is dropped unused.
		FragmentTransaction ft = fragmentManager.beginTransaction();
		AdvertisementFragment adFragment = (AdvertisementFragment) fragmentManager
				.findFragmentByTag(provider);

		if (adFragment != null && adFragment.isVisible()) {
			ft.hide(adFragment);
			ft.commit();
		}
	}

	/**
	 * Reloads advertisement.
	 * 
	 * @param provider
	 *            advertisement type
	 */
	@JavascriptInterface
	public void reload(String provider) {
		Log.d(JS_INTERFACE_NAME, "reload(provider=" + provider + ")");

		AdvertisementFragment adFragment = (AdvertisementFragment) fragmentManager
				.findFragmentByTag(provider);

		if (adFragment != null) {
			adFragment.load();
		}
	}

	/**
	 * Sets visibility of advertisement to VISIBLE
	 * 
	 * @param provider
	 *            advertisement type
	 * @param unitId
	 *            id of the advertisement unit
	 */
	@JavascriptInterface
	public void show(String provider, String unitId) {
		Log.d(JS_INTERFACE_NAME, "show(provider=" + provider + ", unitId="
				+ unitId + ")");

		FragmentTransaction ft = fragmentManager.beginTransaction();
		AdvertisementFragment adFragment = (AdvertisementFragment) fragmentManager
				.findFragmentByTag(provider);

		// unitId must be non-null.
		if (adFragment == null || !unitId.equals(adFragment.getUnitId())) {
			// No fragment yet or the unit id has changed, so create a new
			// ad fragment that takes the old one's place in the footer container
			AdvertisementFragment oldFragment = adFragment;
			adFragment = AdvertisementFragment.Factory
					.create(activity, provider, unitId);

			// If the factory returns null, any old fragment stays in place and nothing is
			// committed.
			if (adFragment != null) {
				if (oldFragment != null) {
					ft.remove(oldFragment);
				}
				// The provider tag is what hide, reload and show look up.
				ft.add(R.id.footer_container, adFragment, provider);
				ft.commit();
			}
		} else {
			// Same unit id, reuse the existing fragment
			adFragment.load();

			// adFragment already added to container, we can
			// just reveal it
			if (adFragment.isHidden()) {
				ft.show(adFragment);
				ft.commit();
			}
		}
	}
}
