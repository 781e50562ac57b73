/*
 * Exercises the audio player service through the page's audio bridge: playing and replacing
 * streams, the foreground notification, audio focus changes, retries after a finished or dead
 * stream, and the AAC path against a local HTTP server. Before each test the shadow media player
 * knows both test URLs, and the service is created directly and returned for any bind to it, so
 * the bridge drives this instance. The current player is read reflectively through the service's
 * container, and most checks follow a run of the main looper.
 */
package hr.lanlelin.n195345331.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.ixlazo.javascript.JavascriptAudioPlayer;
import com.ixlazo.stream.AACPlayerContainer;

import hr.lanlelin.n195345331.HomeTestBase;
import hr.lanlelin.n195345331.IxlazoApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioTest extends HomeTestBase {
    private static final String STREAM = "http://radio.test/one";
    private static final String OTHER = "http://radio.test/two";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioPlayerService service;
    private JavascriptAudioPlayer player;

    @Before
    public void bindService() {
        // Both URLs get 1000 ms media, and any URL without registered info is unknown to the
        // shadow player.
        for (String url : new String[] {STREAM, OTHER}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), new MediaInfo(1000, 0));
        }
        // EMULATE makes calls made in a wrong player state act as on a device instead of using the
        // shadow's default handling.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
                ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        // Binding to AudioPlayerService returns this instance's binder, so the bridge and the test
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                service.onBind(null));
        player = bridge("seAudioPlayer");
    }

    private void play(String url) {
        player.setStreamUrl(url);
        // startPlayback returns true even for an unknown URL, and the failure shows only later in
        // the stream state.
        assertTrue(player.startPlayback());
        idle();
    }

    /**
     * Reads container.mediaPlayer from the service, which is null once the service has released
     * its player.
     */
    private MediaPlayer mediaPlayer() {
        Object container = ReflectionHelpers.getField(service, "container");
        return ReflectionHelpers.getField(container, "mediaPlayer");
    }

    private void complete() {
        // The state is set to completed before the listener runs, so the service sees a player
        // that really finished.
        shadowOf(mediaPlayer()).setState(State.PLAYBACK_COMPLETED);
        shadowOf(mediaPlayer()).invokeCompletionListener();
        idle();
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, running the looper each round so work
     * posted by background threads is handled. It returns quietly on timeout, so callers assert
     * afterwards.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private AudioManager.OnAudioFocusChangeListener focus() {
        // Returns the listener from the most recent focus request.
        return shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    }

    @Test
    public void playsStopsAndReplacesStreams() {
        play(STREAM);
        MediaPlayer first = mediaPlayer();
        assertTrue(first.isPlaying());
        assertEquals(STREAM, player.getStreamUrl());
        assertEquals(AudioPlayerService.STATE_PLAYING, player.getStreamState());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        play(OTHER);
        // Replacing the stream releases the first player, which reaches END, and plays the new
        // one.
        assertEquals(State.END, shadowOf(first).getState());
        assertTrue(mediaPlayer().isPlaying());
        assertFalse(player.isActive(STREAM));
        assertTrue(player.isActive(OTHER));

        player.stopPlayback();
        // Stopping puts the service in state 0 and leaves the foreground, and the bridge then
        // reports 3.
        assertEquals(0, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(3, player.getStreamState());

        play("http://radio.test/none");
        // An unregistered URL ends in bridge state 4.
        assertEquals(4, player.getStreamState());
    }

    @Test
    public void focusLossPausesDucksOrStopsAndItsReturnResumes() {
        play(STREAM);
        // A transient loss pauses playback with service state 5, and the later gain resumes it.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mediaPlayer().isPlaying());
        assertEquals(5, service.getState());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mediaPlayer().isPlaying());

        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.3, and the gain that follows restores 1.0.
        assertEquals(0.3f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001);

        // A permanent loss releases the player but keeps the foreground, and a later gain starts a
        // new playing player.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(mediaPlayer());
        assertFalse(shadowOf(service).isForegroundStopped());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void finishedStreamIsRetriedOnceThenGivenUp() {
        play(STREAM);
        // The first completion restarts the stream in state 2, and the second gives up with state
        // 0 and no player.
        complete();
        assertEquals(2, service.getState());
        assertTrue(mediaPlayer().isPlaying());
        complete();
        assertEquals(0, service.getState());
        assertNull(mediaPlayer());
    }

    @Test
    public void serverDiedIsRetriedOnceThenGivenUp() {
        play(STREAM);
        MediaPlayer first = mediaPlayer();
        // A server-died error is retried once like a completion, and the second one leaves bridge
        // state 4 and no player.
        shadowOf(first).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle();
        assertEquals(2, service.getState());
        assertTrue(mediaPlayer().isPlaying());
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(4, player.getStreamState());
        assertNull(mediaPlayer());
    }

    @Test
    public void aacStreamsGoThroughTheAacPlayerAndFailuresReportError() throws Exception {
        IxlazoApp.config.setProperty("aacEnabled", "true");
        // Port 0 takes a free port, and /live streams zeroed blocks until a write fails after the
        // player disconnects.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/live", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(new byte[1024]);
                    Thread.sleep(5);
                }
            } catch (Exception closedByPlayer) {
                // the player stopped reading
            }
        });
        server.start();
        play("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        // With AAC enabled the service plays through an AACPlayerContainer.
        assertTrue(ReflectionHelpers.getField(service, "container") instanceof AACPlayerContainer);
        // Playback runs on a separate thread here, so the notification and foreground state are
        // polled instead of read once.
        await(() -> shadowOf(service).getLastForegroundNotification() != null);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(AudioPlayerService.STATE_PLAYING, player.getStreamState());
        player.stopPlayback();
        await(() -> shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isForegroundStopped());

        play("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
        await(() -> !shadowOf(service).isForegroundStopped());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Waits until no thread named AACPlayer is left after the permanent focus loss.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "AACPlayer".equals(t.getName())));
        player.stopPlayback();
        assertTrue(shadowOf(service).isForegroundStopped());

        // No handler serves /gone, so the server answers 404 and the bridge should reach state 4.
        play("http://127.0.0.1:" + server.getAddress().getPort() + "/gone");
        await(() -> player.getStreamState() == 4);
        assertEquals(4, player.getStreamState());
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }
}
