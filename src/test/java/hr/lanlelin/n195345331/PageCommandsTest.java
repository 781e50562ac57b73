package hr.lanlelin.n195345331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlazo.twitter.TwitterDialog;

import hr.lanlelin.n195345331.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest extends HomeTestBase {
    private static String command(String prefix, String json) {
        // Percent-encodes the JSON after a ?, so {"text":"Hello"} becomes
        // ?%7B%22text%22%3A%22Hello%22%7D.
        return prefix + "?" + Uri.encode(json);
    }

    @Test
    public void uiCommandsShowToastShareMenuAndHideSplashAndKeyboard() {
        // A true result means the client handled the command instead of loading it.
        assertTrue(navigate(command("device://ui/showToast", "{\"text\":\"Hello\"}")));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        navigate(command("device://ui/showShareMenu",
                "{\"subject\":\"S\",\"text\":\"Look\",\"url\":\"http://a.b\",\"shareTitle\":\"Share via\"}"));
        Intent chooser = nextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("S", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is the text and the URL joined by one space.
        assertEquals("Look http://a.b", share.getStringExtra(Intent.EXTRA_TEXT));

        navigate("device://ui/hideSplashScreen");
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());

        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown first, so the hide command has something to hide.
        imm.showSoftInput(webView, 0);
        navigate("device://ui/hideKeyboard");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void twitterDialogRedirectReachesCallbackAndDenialCancels() {
        navigate(command("device://ui/showTwitterDialog", "{\"networkHost\":\"example.com\",\"callback\":\"onTwitter\"}"));
        TwitterDialog dialog = (TwitterDialog) ShadowDialog.getLatestDialog();
        WebView dialogView = ReflectionHelpers.getField(dialog, "mWebView");
        WebViewClient client = shadowOf(dialogView).getWebViewClient();
        // The dialog's own start URL is not claimed, so the dialog WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(dialogView, (String) ReflectionHelpers.getField(dialog, "mUrl")));
        assertTrue(dialog.isShowing());
        // A success redirect with an empty token is still claimed by the client.
        assertTrue(client.shouldOverrideUrlLoading(dialogView, "ixlazo://twitter_login_success?oauth_token=&x"));
        client.shouldOverrideUrlLoading(dialogView, "ixlazo://twitter_login_success?oauth_token=tok&oauth_verifier=ver");
        // Token and verifier are passed in that order, and the dialog closes.
        assertEquals("javascript:onTwitter(\"tok\",\"ver\")", lastLoaded());
        assertFalse(dialog.isShowing());

        navigate(command("device://ui/showTwitterDialog", "{\"networkHost\":\"example.com\",\"callback\":\"again\"}"));
        dialog = (TwitterDialog) ShadowDialog.getLatestDialog();
        dialogView = ReflectionHelpers.getField(dialog, "mWebView");
        // A denied redirect on the network host closes the dialog without calling back.
        shadowOf(dialogView).getWebViewClient().shouldOverrideUrlLoading(dialogView, "https://example.com/x?denied=abc");
        assertFalse(dialog.isShowing());
        assertFalse(lastLoaded().startsWith("javascript:again"));
    }

    @Test
    public void loadUrlOpensOutsideOrInTheChildBrowser() {
        navigate(command("device://load/url", "{\"url\":\"example.com/page\"}"));
        Intent outside = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://example.com/page", outside.getDataString());

        // With childBrowser set, the in-app WebActivity starts with the URL and each navigation
        // option as an extra.
        navigate(command("device://load/url", "{\"url\":\"http://example.com\",\"options\":{\"childBrowser\":true,"
                + "\"showNavigation\":true,\"navigationBarBackground\":\"img/bar.png\",\"backButton\":\"img/back.png\"}}"));
        Intent child = nextStartedActivity();
        assertEquals(WebActivity.class.getName(), child.getComponent().getClassName());
        assertEquals("http://example.com", child.getStringExtra("url"));
        assertTrue(child.getBooleanExtra("showNavigation", false));
        assertEquals("img/bar.png", child.getStringExtra("navigationBarBackground"));
        assertEquals("img/back.png", child.getStringExtra("backButton"));

        navigate(command("device://load/url", "{\"url\":\"tel:123\"}"));
        assertEquals("tel:123", nextStartedActivity().getDataString());

        // From here, starting an intent that no activity can handle throws, so each call below
        // must return without throwing, and the last three must still be claimed.
        shadowOf(activity.getApplication()).checkActivities(true);
        navigate(command("device://load/url", "{\"url\":\"\"}"));
        navigate(command("device://load/addToCalendar", "{}"));
        assertTrue(navigate("tel:1") && navigate("external://x:y") && navigate("x:y"));
    }

    @Test
    public void loadVideoAudioAndCalendar() {
        navigate(command("device://load/video", "{\"url\":\"ytv://abc\"}"));
        assertEquals("http://www.youtube.com/v/abc", nextStartedActivity().getDataString());
        navigate(command("device://load/video", "{\"url\":\"http://vimeo.com/1\"}"));
        Intent vimeo = nextStartedActivity();
        assertEquals("http://vimeo.com/1", vimeo.getDataString());
        assertNull(vimeo.getType());
        navigate(command("device://load/video", "{\"url\":\"http://a.b/v.mp4\"}"));
        assertEquals("video/*", nextStartedActivity().getType());

        navigate(command("device://load/audio", "{\"url\":\"http://a.b/s.mp3\"}"));
        Intent audio = nextStartedActivity();
        assertEquals("audio/*", audio.getType());
        assertEquals("http://a.b/s.mp3", audio.getDataString());

        navigate(command("device://load/addToCalendar",
                "{\"name\":\"Party\",\"location\":\"Home\",\"startTimeMs\":1000,\"endTimeMs\":2000,\"allDay\":false}"));
        Intent event = nextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Party", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Home", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // Start and end times of 1000 and 2000 ms pass through unchanged as the begin and end
        // extras.
        assertEquals(1000, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(2000, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    @Test
    public void otherLinksOpenOutsideAndAboutBlankStays() {
        assertTrue(navigate("external://http://example.com/x"));
        assertEquals("http://example.com/x", nextStartedActivity().getDataString());
        assertTrue(navigate("mailto:a@b.c"));
        assertEquals("mailto:a@b.c", nextStartedActivity().getDataString());
        assertTrue(navigate("http://example.com/link"));
        assertEquals("http://example.com/link", nextStartedActivity().getDataString());

        // about:blank is left to the WebView and starts nothing.
        assertFalse(navigate("about:blank"));
        assertNull(nextStartedActivity());
    }
}
