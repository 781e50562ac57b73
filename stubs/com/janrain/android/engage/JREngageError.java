package com.janrain.android.engage;

/**
 * Stand-in for the Janrain Engage SDK's error (see {@link JREngage}).
 */
public class JREngageError {
}
