package com.janrain.android.engage.types;

/**
 * Stand-in for the Janrain Engage SDK's social activity (see
 * {@link com.janrain.android.engage.JREngage}).
 */
public class JRActivityObject {
}
