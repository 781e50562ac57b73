/*
 * Bound service that owns the current player container and the play state. Clients get the
 * instance from LocalBinder, call play to start a stream and stop to halt it; startForeground
 * shows the ongoing notification, and onDestroy releases the container.
 */
package hr.lanlelin.n195345331.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ixlazo.stream.AACPlayerContainer;
import com.ixlazo.stream.MediaPlayerContainer;
import com.ixlazo.stream.PlayerContainer;

import hr.lanlelin.n195345331.R;

/**
 * Plays one audio stream at a time, through the AAC player when it takes the stream and else
 * through the MediaPlayer, with an ongoing notification while the stream plays.
 */
public class AudioPlayerService extends Service {
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio";

    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Volatile so a value written on one thread is seen by readers on others.
     */
    private volatile int state = STATE_STOPPED;
    private PlayerContainer container;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (container != null) {
            container.onDestroy();
        }
        super.onDestroy();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Stops what plays and plays the stream at the url.
     */
    public void play(String url) {
        // Stopping first leaves at most one container playing, since the field is overwritten
        // next.
        stop();
        state = STATE_PLAYING;
        container = new AACPlayerContainer(this);
        // The AAC container is tried first; when its play returns false the MediaPlayer container
        // gets the same url, and only when both refuse does the state fall back to stopped.
        if (!container.play(url)) {
            container = new MediaPlayerContainer(this);
            if (!container.play(url)) {
                state = STATE_STOPPED;
            }
        }
    }

    public void stop() {
        if (container != null) {
            container.stop();
        }
    }

    /**
     * Shows the ongoing notification of a playing stream.
     */
    public void startForeground() {
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating one with an existing id leaves it
        // in place, so each call may create it again. Low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audioChannel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getString(R.string.audioPlaying))
                .setOngoing(true)
                .build();
        // The fixed id means a second call replaces the same notification.
        startForeground(NOTIFICATION_ID, notification);
    }
}
