/*
 * Plays one audio stream through a bound AudioPlayerService on behalf of the host activity.
 * setStreamUrl only stages a URL; startPlayback promotes it, stops current playback, binds and
 * marks a play request pending, which onServiceConnected carries out once the binder arrives.
 * State queries reach the service only while it is connected and the asked URL is the current one.
 */
package com.ixlazo.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import hr.lanlelin.n195345331.service.AudioPlayerService;

public class AudioPlayerFragment extends Fragment {
	private String streamUrl;
	private String nextStreamUrl;
	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) service;
			apService = binder.getService();
			// Binding is asynchronous, so the play waits here; the flag is cleared first so a
			// later reconnect does not replay it.
			if (playRequestPending) {
				playRequestPending = false;
				if (!TextUtils.isEmpty(streamUrl)) {
					apService.play(streamUrl);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			apService = null;
		}
	};
	boolean playRequestPending = false;
	private boolean bound = false;
	protected Context ctx;
	AudioPlayerService apService;
	public static final String TAG = AudioPlayerFragment.class.getName();

	private void bindService() {
		// bound records whether bindService succeeded, so unbindService only releases a binding
		// that exists.
		if (apService == null) {
			Intent audioPlayerServiceIntent = new Intent(ctx,
					AudioPlayerService.class);
			bound = ctx.bindService(audioPlayerServiceIntent, connection,
					Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindService() {
		if (bound) {
			ctx.unbindService(connection);
			bound = false;
			apService = null;
		}
	}

	public int getStreamState() {
		return getStreamState(streamUrl);
	}

	public int getStreamState(String streamUrl) {
		if (isActive(streamUrl)) {
			return apService.getState();
		}
		// State reported for a stream that is not playing
		return 3;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	/**
	 * A null or different URL never matches, so getStreamState falls back to its fixed value.
	 */
	public boolean isActive(String streamUrl) {
		return this.streamUrl != null && this.streamUrl.equals(streamUrl)
				&& apService != null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.ctx = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so streamUrl and the binding survive activity recreation while onAttach
		// supplies the new context.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopPlayback();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.ctx = null;
	}

	public void setStreamUrl(String streamUrl) {
		// An empty value is ignored by startPlayback, which then replays the current streamUrl.
		nextStreamUrl = streamUrl;
	}

	public boolean startPlayback() {
		if (!TextUtils.isEmpty(nextStreamUrl)) {
			streamUrl = nextStreamUrl;
			nextStreamUrl = null;
		}

		if (TextUtils.isEmpty(streamUrl)) {
			return false;
		} else {
			// Unbinding first clears apService, so bindService really binds and a fresh
			// onServiceConnected performs the pending play.
			stopPlayback();
			bindService();
			playRequestPending = true;
			return true;
		}
	}

	public void stopPlayback() {
		if (apService != null) {
			apService.stop();
		}
		unbindService();
	}
}
