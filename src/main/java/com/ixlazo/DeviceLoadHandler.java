package com.ixlazo;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import hr.lanlelin.n195345331.HomeActivity;
import hr.lanlelin.n195345331.web.HtmlWebViewClient;
import hr.lanlelin.n195345331.web.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLoadHandler {
    /**
     * Prefix that canHandle tests to route a raw URL to this handler; the match is case-sensitive.
     */
    public static final String URL_PREFIX = "device://load/";

    private static final String TAG = DeviceLoadHandler.class.getName();

    // Supported methods
    public static final String METHOD_URL = "url";
    public static final String METHOD_VIDEO = "video";
    public static final String METHOD_AUDIO = "audio";
    public static final String METHOD_ADD_TO_CALENDAR = "addToCalendar";

    // Parameter names
    public static final String PARAM_URL = "url";

    // Invocation options
    public static final String PARAM_CHILD_BROWSER = "childBrowser";
    /**
     * These three names are both the keys read from the options object and the extra names put on
     * the WebActivity intent.
     */
    public static final String PARAM_SHOW_NAVIGATION = "showNavigation";
    public static final String PARAM_NAVIGATION_BAR_BACKGROUND = "navigationBarBackground";
    public static final String PARAM_BACK_BUTTON = "backButton";
    /**
     * Key of a nested JSON object of invocation options; it is read with optJSONObject, so a
     * missing or non-object value means the URL opens in an external viewer.
     */
    private static final String PARAM_OPTIONS = "options";

    public static boolean canHandle(String url) {
        return url.startsWith(DeviceLoadHandler.URL_PREFIX);
    }

    /**
     * Chooses the intent form by platform level: below API 14 an edit intent typed as an event
     * item, otherwise an insert into the calendar events content URI; both copy the same optional
     * fields.
     */
    private Intent getCalIntent(JSONObject json) throws JSONException {
        if (Build.VERSION.SDK_INT < 14) {
            return getCalIntentPreICS(json);
        } else {
            return getCalIntentICS(json);
        }
    }

    @TargetApi(14)
    private Intent getCalIntentICS(JSONObject json) throws JSONException {
        Intent intent = new Intent(Intent.ACTION_INSERT);

        intent.setData(CalendarContract.Events.CONTENT_URI);
        // Each field is copied only when its key is present; a present value of the wrong type,
        // such as a non-numeric startTimeMs, throws JSONException, which handle logs.
        if (json.has("startTimeMs")) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, json.getLong("startTimeMs"));
        }
        if (json.has("endTimeMs")) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, json.getLong("endTimeMs"));
        }
        if (json.has("allDay")) {
            intent.putExtra(CalendarContract.Events.ALL_DAY, json.getBoolean("allDay"));
        }
        if (json.has("description")) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, json.getString("description"));
        }
        if (json.has("location")) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, json.getString("location"));
        }
        if (json.has("name")) {
            intent.putExtra(CalendarContract.Events.TITLE, json.getString("name"));
        }

        return intent;
    }

    private Intent getCalIntentPreICS(JSONObject json) throws JSONException {
        Intent intent = new Intent(Intent.ACTION_EDIT);

        intent.setType("vnd.android.cursor.item/event");
        if (json.has("startTimeMs")) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, json.getLong("startTimeMs"));
        }
        if (json.has("endTimeMs")) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, json.getLong("endTimeMs"));
        }
        if (json.has("allDay")) {
            intent.putExtra(CalendarContract.Events.ALL_DAY, json.getBoolean("allDay"));
        }
        if (json.has("description")) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, json.getString("description"));
        }
        if (json.has("location")) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, json.getString("location"));
        }
        if (json.has("name")) {
            intent.putExtra(CalendarContract.Events.TITLE, json.getString("name"));
        }

        return intent;
    }

    private void handleAddEventToCalendar(DeviceUrl url) throws JSONException {
        JSONObject json = url.getParamsJson();

        Intent intent = getCalIntent(json);
        // With no calendar app, the resulting ActivityNotFoundException propagates to handle,
        // which logs it.
        HomeActivity.mApp.startActivity(intent);
    }

    /**
     * Dispatches by exact, case-sensitive method name; an unknown method is only logged at debug
     * level, and no handler's JSON or missing-activity failure escapes this method.
     */
    public void handle(DeviceUrl url) {
        String method = url.getMethod();
        try {
            if (METHOD_URL.equals(method)) {
                handleLoadUrl(url);
            } else if (METHOD_VIDEO.equals(method)) {
                handleLoadVideo(url);
            } else if (METHOD_AUDIO.equals(method)) {
                handleLoadAudio(url);
            } else if (METHOD_ADD_TO_CALENDAR.equals(method)) {
                handleAddEventToCalendar(url);
            } else {
                Log.d(TAG, "Don't know how to handle: " + method);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app handles " + method, e);
        }
    }

    public void handleLoadAudio(DeviceUrl command) throws JSONException {
        JSONObject json = command.getParamsJson();
        // getString throws when url is missing, so such a command ends in handle's JSONException
        // log; an empty url does nothing.
        String url = json.getString(PARAM_URL);

        if (!TextUtils.isEmpty(url)) {
            try {
                Log.d(TAG, "Playing via default activity.");

                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse(url), "audio/*");
                HomeActivity.mApp.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "Audio URL not handled - no audio players found.");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    HomeActivity.mApp.startActivity(intent);
                } catch (ActivityNotFoundException ne) {
                }
            }
        }
    }

    public void handleLoadUrl(DeviceUrl command) throws JSONException {
        Context ctx = HomeActivity.mApp;

        JSONObject json = command.getParamsJson();

        String url = json.getString(PARAM_URL);
        // Custom schemes consumed by HtmlWebViewClient stop here, before the http prefixing below
        // could alter them.
        if (HtmlWebViewClient.handleCustomScheme(url, ctx)) {
            return;
        }

        if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
            url = "http://" + url;
        }

        JSONObject options = json.optJSONObject(PARAM_OPTIONS);
        Intent intent;

        // When childBrowser is true, the URL opens in the in-app WebActivity with the navigation
        // options copied as extras; missing options default to false or empty strings. Otherwise
        // the URL goes to any app that views it.
        if (options != null && options.optBoolean(PARAM_CHILD_BROWSER, false)) {
            intent = new Intent(ctx, WebActivity.class);
            intent.putExtra(PARAM_URL, url);
            intent.putExtra(PARAM_SHOW_NAVIGATION, options.optBoolean(PARAM_SHOW_NAVIGATION));
            intent.putExtra(PARAM_NAVIGATION_BAR_BACKGROUND, options.optString(PARAM_NAVIGATION_BAR_BACKGROUND));
            intent.putExtra(PARAM_BACK_BUTTON, options.optString(PARAM_BACK_BUTTON));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse(url));
        }

        ctx.startActivity(intent);
    }

    public void handleLoadVideo(DeviceUrl command) throws JSONException {
        JSONObject json = command.getParamsJson();
        String url = json.getString(PARAM_URL);

        if (!TextUtils.isEmpty(url)) {
            try {
                if (url.startsWith("ytv://")) {
                    url = "http://www.youtube.com/v/" + url.substring("ytv://".length());
                    Uri dataUri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, dataUri);
                    HomeActivity.mApp.startActivity(intent);
                } else if (url.indexOf("vimeo") != -1) {
                    Uri dataUri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, dataUri);
                    HomeActivity.mApp.startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    HomeActivity.mApp.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "Video URL not handled - no video players found.");
            }
        }
    }
}
