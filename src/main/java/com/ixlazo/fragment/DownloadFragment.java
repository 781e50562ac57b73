package com.ixlazo.fragment;

import android.support.v4.app.Fragment;

/**
 * Headless fragment of the home activity.
 */
public class DownloadFragment extends Fragment {
	/**
	 * The class name, one per class, for use as this fragment's tag.
	 */
	public static final String TAG = DownloadFragment.class.getName();
}
