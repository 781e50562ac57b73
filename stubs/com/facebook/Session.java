package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3 session, a sign-in service that is not rebuilt here. Opening
 * a session opens it at once with a token it makes and the requested permissions; the token is
 * cached in the app's preferences, so a later session is created with it loaded.
 */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        List<String> permissions = new ArrayList<String>();
        StatusCallback callback;

        /**
         * The fragment is ignored here, whereas in the Facebook SDK it is what the login activity
         * is started from.
         */
        public OpenRequest(Fragment fragment) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;
        StatusCallback callback;

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static final String CACHE = "facebook_session";
    private static final String TOKEN = "token";
    private static final String PERMISSIONS = "permissions";
    private static Session activeSession;

    private final SharedPreferences cache;
    private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state;
    private String accessToken;

    public Session(Context context) {
        cache = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        accessToken = cache.getString(TOKEN, null);
        state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
        if (accessToken != null) {
            permissions.addAll(cache.getStringSet(PERMISSIONS, new LinkedHashSet<String>()));
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Unlike the Facebook SDK, which shows the login UI when allowed or otherwise opens only from
     * a cached token, this stub ignores allowLoginUI and the fragment and opens at once, making a
     * random token when none is cached.
     */
    public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(permissions, callback);
        return session;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && session.accessToken != null) {
            bundle.putString(TOKEN, session.accessToken);
            bundle.putStringArrayList(PERMISSIONS, new ArrayList<String>(session.permissions));
        }
    }

    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback,
            Bundle bundle) {
        Session session = new Session(context);
        if (bundle.getString(TOKEN) != null) {
            session.accessToken = bundle.getString(TOKEN);
            session.permissions.clear();
            session.permissions.addAll(bundle.getStringArrayList(PERMISSIONS));
            session.state = SessionState.CREATED_TOKEN_LOADED;
        }
        session.addCallback(callback);
        return session;
    }

    public void openForRead(OpenRequest request) {
        open(request.permissions, request.callback);
    }

    public void openForPublish(OpenRequest request) {
        open(request.permissions, request.callback);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        addPermissions(request.permissions, SessionState.OPENED_TOKEN_UPDATED, request.callback);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        addPermissions(request.permissions, SessionState.OPENED_TOKEN_UPDATED, request.callback);
    }

    /**
     * Always false in this stub, since no login activity is ever started; in the SDK this call
     * completes a login the session launched and reports whether the result was its own.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        cache.edit().clear().commit();
        notify(SessionState.CLOSED, null);
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public boolean isPermissionGranted(String permission) {
        return permissions.contains(permission);
    }

    private void open(List<String> requested, StatusCallback callback) {
        if (accessToken == null) {
            accessToken = UUID.randomUUID().toString();
        }
        addPermissions(requested, SessionState.OPENED, callback);
    }

    private void addPermissions(List<String> requested, SessionState newState, StatusCallback callback) {
        for (String permission : requested) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        cache.edit().putString(TOKEN, accessToken)
                .putStringSet(PERMISSIONS, new LinkedHashSet<String>(permissions)).commit();
        notify(newState, callback);
    }

    private void notify(SessionState newState, StatusCallback callback) {
        state = newState;
        Set<StatusCallback> all = new LinkedHashSet<StatusCallback>(callbacks);
        if (callback != null) {
            all.add(callback);
        }
        for (StatusCallback each : all) {
            each.call(this, state, null);
        }
    }
}
