/*
 * Base for the stream players. It holds the owning service, that service's AudioManager and the
 * last requested url, and it requests music audio focus on each play. Subclasses call super.play
 * first and start their player only when it returns true. They also act as the focus listener
 * passed in that request.
 */
package com.ixlazo.stream;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import hr.lanlelin.n195345331.service.AudioPlayerService;

public abstract class PlayerContainer implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = PlayerContainer.class.getName();

    protected final AudioPlayerService service;
    protected final AudioManager audioManager;
    protected String url;

    public PlayerContainer(AudioPlayerService pService) {
        service = pService;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void onDestroy();

    public boolean play(final String pUrl) {
        // The url is stored even when focus is denied, and focus callbacks replay it later.
        url = pUrl;

        final int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result) {
            Log.e(TAG, "Could not get audio focus: " + result);
            return false;
        }
        return true;
    }

    public abstract void stop();

    public abstract void stop(int pState);

}
