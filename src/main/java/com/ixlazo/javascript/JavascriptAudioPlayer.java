/*
 * Exposes the audio player fragment's stream controls to page JavaScript. Each override only calls
 * the inherited method; it exists to carry @JavascriptInterface, since on API 17 and later the
 * WebView exposes only methods with that annotation to the page.
 */
package com.ixlazo.javascript;

import android.webkit.JavascriptInterface;

import com.ixlazo.fragment.AudioPlayerFragment;

/**
 * The audio player the page calls as seAudioPlayer.
 */
public class JavascriptAudioPlayer extends AudioPlayerFragment {
    @Override
    @JavascriptInterface
    public void setStreamUrl(String streamUrl) {
        super.setStreamUrl(streamUrl);
    }

    @Override
    @JavascriptInterface
    public boolean startPlayback() {
        return super.startPlayback();
    }

    @Override
    @JavascriptInterface
    public void stopPlayback() {
        super.stopPlayback();
    }

    @Override
    @JavascriptInterface
    public int getStreamState() {
        return super.getStreamState();
    }

    /**
     * Both getStreamState overloads are annotated, so the page can call it with or without a
     * stream url.
     */
    @Override
    @JavascriptInterface
    public int getStreamState(String streamUrl) {
        return super.getStreamState(streamUrl);
    }

    @Override
    @JavascriptInterface
    public String getStreamUrl() {
        return super.getStreamUrl();
    }

    @Override
    @JavascriptInterface
    public boolean isActive(String streamUrl) {
        return super.isActive(streamUrl);
    }
}
