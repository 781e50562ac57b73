package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the aacdecoder library's AAC stream player, which no registry here serves. It
 * reads the stream from its URL on its own thread and reports start, stop and failure to the
 * callback; it decodes and sounds nothing.
 */
public class AACPlayer {
    private final PlayerCallback callback;
    private volatile boolean stopped;

    public AACPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * Ignored: playerMetadata is never called here.
     */
    public void setMetadataEnabled(boolean enabled) {
    }

    public void playAsync(final String url) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(url);
            }
        }, "AACPlayer").start();
    }

    public void stop() {
        stopped = true;
    }

    private void play(String url) {
        long start = System.currentTimeMillis();
        boolean started = false;
        try {
            InputStream in = new URL(url).openStream();
            try {
                started = true;
                callback.playerStarted();
                byte[] buffer = new byte[4096];
                while (!stopped && in.read(buffer) != -1) {
                    // the stream is only read, nothing is decoded
                }
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            callback.playerException(t);
        } finally {
            if (started) {
                callback.playerStopped((int) (System.currentTimeMillis() - start));
            }
        }
    }
}
