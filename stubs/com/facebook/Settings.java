package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 settings (see {@link Session}).
 */
public final class Settings {
    private static String applicationId;

    private Settings() {
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }
}
