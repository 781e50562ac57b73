package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 session states (see {@link Session}).
 */
public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
