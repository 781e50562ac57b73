package com.ixlazo.stream;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import hr.lanlelin.n195345331.service.AudioPlayerService;

import java.io.IOException;

/**
 * Wraps one MediaPlayer and restarts the stream once after completion or a server-died error;
 * state 2 marks that retry.
 */
public class MediaPlayerContainer extends PlayerContainer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = MediaPlayerContainer.class.getName();

    private MediaPlayer mediaPlayer;

    public MediaPlayerContainer(AudioPlayerService pService) {
        super(pService);
    }

    private boolean initMediaPlayer(final String pStreamUrl) {
        // A previous player is released before replacement so two never hold the stream at once.
        if (null != mediaPlayer) {
            mediaPlayer.release();
            service.setState(3);
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            // Failures here are logged and returned, so the caller doesn't prepare a player
            // without a data source.
            mediaPlayer.setDataSource(service, Uri.parse(pStreamUrl));
            return true;
        } catch (IllegalArgumentException e) {
            // The data source is invalid
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalStateException e) {
            // MediaPlayer is not in the Idle state
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            // The Media file currently being pointed to could not be read
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (null == mediaPlayer) {
                    initMediaPlayer(url);
                    // After a full loss stop() nulled the player, so a new one is built from the
                    // last url passed to play.
                    mediaPlayer.prepareAsync();
                } else if (!mediaPlayer.isPlaying()) {
                    // The player is still prepared after a transient pause, so start can run
                    // directly without preparing again.
                    onPrepared(mediaPlayer);
                } else {
                    // restore full volume after ducking
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // lost media focus, stop playback
                stop(5);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Set before pausing so a later stop or restart can see playback was interrupted
                // by focus loss.
                service.setState(5);
                // lost media focus, pause playback
                if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // lost media focus, but we can keep playing quietly
                if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                    // Ducked to 30% volume; the gain case and onPrepared restore 1.0.
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer pMediaPlayer) {
        // A completion while state is already 2 means the retry also ended, so the stream is given
        // up rather than retried forever.
        if (2 == service.getState()) {
            // already retrying because of previous errors
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
            stop();
        } else {
            Log.i(TAG, "Stream " + url + "completed - try to play stream again");

            // a completed player can't be prepared again until it is stopped; then immediately
            // prepare current item again and try playing it
            mediaPlayer.stop();
            mediaPlayer.prepareAsync();
            service.setState(2);
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public boolean onError(MediaPlayer pMediaPlayer, int pWhat, int pExtra) {
        Log.e(TAG, "Error while streaming " + url + " (what[" + pWhat + "], extra[" + pExtra + "])");

        if (2 == service.getState()) {
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
            mediaPlayer.reset();
            stop(4);
            return true;
        }

        // Reset leaves the player idle; the server-died case then replaces it, and other errors
        // release it through stop.
        mediaPlayer.reset();
        switch (pWhat) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED - try to play stream again");
                // Error occurred because server died - try to play stream again
                initMediaPlayer(url);
                mediaPlayer.prepareAsync();
                service.setState(2);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                // State 4 marks a playback error, the same value the AAC container uses for player
                // exceptions.
                stop(4);
                break;
        }

        // we handled the error
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer pMediaPlayer, int pWhat, int pExtra) {
        Log.i(TAG, "Received info for stream " + url + " (what[" + pWhat + "], extra[" + pExtra + "])");
        // not handled here, dispatch forward
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer pMediaPlayer) {
        mediaPlayer.start();
        // Full volume is reapplied here because resuming after ducking or a pause may come through
        // this method.
        mediaPlayer.setVolume(1.0f, 1.0f);
        service.startForeground();
    }

    @Override
    public boolean play(final String pUrl) {
        if (!super.play(pUrl)) {
            return false;
        }

        if (initMediaPlayer(pUrl)) {
            mediaPlayer.prepareAsync();
        } else {
            stop(4);
        }

        return true;
    }

    @Override
    public void stop() {
        stop(AudioPlayerService.STATE_STOPPED);
    }

    @Override
    public void stop(int pState) {
        service.setState(pState);
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.reset(); // this makes MediaPlayer go into IDLE state
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // On focus loss (state 5) focus and the foreground notification are kept, so an
        // AUDIOFOCUS_GAIN callback can still restart playback.
        if (5 != pState) {
            // unless we stopped it because we lost audio focus
            // audio focus is abandoned & foreground is stopped
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

}
