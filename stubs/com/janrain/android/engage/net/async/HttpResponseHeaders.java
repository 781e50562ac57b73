package com.janrain.android.engage.net.async;

/**
 * Stand-in for the Janrain Engage SDK's token URL response headers (see
 * {@link com.janrain.android.engage.JREngage}).
 */
public class HttpResponseHeaders {
}
