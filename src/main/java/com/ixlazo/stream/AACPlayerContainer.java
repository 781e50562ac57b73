/*
 * Plays a stream through AACPlayer, but only when the "aacEnabled" config property is true and the
 * base class has obtained audio focus. A new player is created on each play, and stop discards it.
 * The player's callbacks drive the service. When playback starts, the service goes to the
 * foreground. When playback stops, focus is abandoned and the foreground is dropped, unless the
 * service state is 5, the value a focus loss sets. On a later focus gain, a player is rebuilt for
 * the stored url only if none exists.
 */
package com.ixlazo.stream;

import android.media.AudioManager;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import hr.lanlelin.n195345331.IxlazoApp;
import hr.lanlelin.n195345331.service.AudioPlayerService;

public class AACPlayerContainer extends PlayerContainer implements PlayerCallback {

    private static final String TAG = AACPlayerContainer.class.getName();

    private AACPlayer aacPlayer;

    public AACPlayerContainer(AudioPlayerService pService) {
        super(pService);
    }

    /**
     * Builds a fresh player each time, with metadata turned off.
     */
    private void initAACPlayer(final String pStreamUrl) {
        aacPlayer = new AACPlayer(this);
        aacPlayer.setMetadataEnabled(false);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A null player means an earlier stop discarded it. A player that is still present
                // is left alone, so repeated gains don't start a second stream.
                if (null == aacPlayer) {
                    // resume playback
                    initAACPlayer(url);
                    aacPlayer.playAsync(url);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // lost media focus, stop playback
                stop(5);
                break;
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public boolean play(final String pStreamUrl) {
        // Boolean.valueOf gives false for a missing or non-"true" property. Because of
        // short-circuiting, super.play and its focus request then never run.
        if (Boolean.valueOf(IxlazoApp.config.getProperty("aacEnabled")) && super.play(pStreamUrl)) {
            initAACPlayer(pStreamUrl);
            aacPlayer.playAsync(pStreamUrl);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void playerException(Throwable pThrowable) {
        stop(4);
    }

    @Override
    public void playerPCMFeedBuffer(boolean pIsPlaying, int pAudioBufferSizeMs, int pAudioBufferCapacityMs) {

    }

    @Override
    public void playerStarted() {
        service.startForeground();
    }

    @Override
    public void playerStopped(int pExitCode) {
        if (5 != service.getState()) {
            // unless we stopped it because we lost audio focus
            // audio focus should be abandoned
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

    @Override
    public void playerMetadata(String pMetaDataKey, String pMetaDataValue) {

    }

    @Override
    public void stop() {
        stop(AudioPlayerService.STATE_STOPPED);
    }

    @Override
    public void stop(final int pState) {
        // The state is set before the player is stopped, so playerStopped reads the new value.
        service.setState(pState);
        if (null != aacPlayer) {
            aacPlayer.stop();
            // Setting the field to null is what onAudioFocusChange checks before it rebuilds a
            // player.
            aacPlayer = null;
        } else {
            // no player to fire the stop callback, e.g. after a focus loss stopped it
            playerStopped(0);
        }
    }

}
