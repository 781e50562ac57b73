/*
 * Checks the app's links to outside services as the page sees them: the Facebook session bridge,
 * the JanRain sign-in command, advertisement fragments in the footer, and analytics and crash
 * logging tied to the lifecycle. Results are read from the last javascript: URL the WebView
 * loaded, from fragments found by provider tag, or from log lines written under each service's
 * tag.
 */
package hr.lanlelin.n195345331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;

import com.facebook.Session;
import com.google.ads.AdView;
import com.ixlazo.fragment.FacebookSessionFragment;
import com.ixlazo.fragment.ads.AdvertisementFragment;
import com.ixlazo.javascript.Advertisement;
import com.ixlazo.javascript.AndroidDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest extends HomeTestBase {
    private static String token(String call) {
        // Returns the text between the first two double quotes, so javascript:onRead("abc") gives
        // abc. With fewer than two quotes, substring throws.
        return call.substring(call.indexOf('"') + 1, call.indexOf('"', call.indexOf('"') + 1));
    }

    @Test
    public void facebookSessionOpensGrantsAndCloses() {
        FacebookSessionFragment facebook = bridge("seFacebookConnect");
        facebook.init("app-id");
        facebook.getActiveSession("session");
        // With no open session the callback is called with no arguments.
        assertEquals("javascript:session()", lastLoaded());

        facebook.openForRead("email", "onRead");
        String token = token(lastLoaded());
        // Opening for read hands a non-empty access token to the callback as its first argument.
        assertTrue(lastLoaded(), lastLoaded().startsWith("javascript:onRead(\"") && !token.isEmpty());
        facebook.getActiveSession("session");
        // The session report holds the token and the granted permissions joined by commas.
        assertEquals("javascript:session(\"" + token + "\",\"email\")", lastLoaded());
        facebook.openForRead("email", "granted");
        // Asking again for a permission already granted returns the same token.
        assertEquals("javascript:granted(\"" + token + "\")", lastLoaded());
        facebook.openForPublish("publish_actions", "onPublish");
        assertEquals("javascript:onPublish(\"" + token + "\")", lastLoaded());
        facebook.getActiveSession("session");
        // Publishing adds publish_actions to the permission list and keeps the same token.
        assertEquals("javascript:session(\"" + token + "\",\"email,publish_actions\")", lastLoaded());

        facebook.close(null);
        facebook.getActiveSession("session");
        assertEquals("javascript:session()", lastLoaded());

        // Clearing the active session by hand and then closing must not throw, and a later publish
        // request opens a new session.
        Session.setActiveSession(null);
        facebook.close(null);
        facebook.getActiveSession("none");
        assertEquals("javascript:none()", lastLoaded());
        facebook.openForPublish("publish_actions", "reopened");
        assertTrue(lastLoaded(), lastLoaded().startsWith("javascript:reopened(\""));
    }

    @Test
    public void janRainDialogHandsTheTokenToTheCallback() {
        navigate("device://ui/showJanRainDialog?"
                + Uri.encode("{\"appId\":\"a\",\"providers\":\"Google\",\"callback\":\"onSignIn\"}"));
        // The callback receives one token made of hex digits and dashes.
        assertTrue(lastLoaded(), lastLoaded().matches("javascript:onSignIn\\(\"[-0-9a-f]+\"\\)"));
    }

    private AdvertisementFragment ad(String provider) {
        // Running the looper first lets pending fragment transactions commit before the lookup,
        // which returns null when no fragment has that tag.
        idle();
        return (AdvertisementFragment) activity.getSupportFragmentManager().findFragmentByTag(provider);
    }

    @Test
    public void advertisementShowsReloadsReplacesAndHides() {
        Advertisement ads = bridge("seAdvertisement");
        ViewGroup footer = activity.findViewById(R.id.footer_container);
        ads.show("admob", "unit-1");
        assertEquals("unit-1", ad("admob").getUnitId());
        // The first show puts one container holding an AdView in the footer and writes one AdView
        // log line, and later steps count these lines as loads.
        assertEquals(1, footer.getChildCount());
        assertTrue(((ViewGroup) footer.getChildAt(0)).getChildAt(0) instanceof AdView);
        assertEquals(1, ShadowLog.getLogsForTag("AdView").size());

        ads.hide("admob");
        assertTrue(ad("admob").isHidden());
        ads.show("admob", "unit-1");
        // Showing a hidden ad unhides it and loads again, and a reload loads a third time.
        assertFalse(ad("admob").isHidden());
        assertEquals(2, ShadowLog.getLogsForTag("AdView").size());
        ads.reload("admob");
        assertEquals(3, ShadowLog.getLogsForTag("AdView").size());

        ads.show("admob", "unit-2");
        assertEquals("unit-2", ad("admob").getUnitId());
        // A new unit id replaces the fragment's unit while the footer still has only one child.
        assertEquals(1, footer.getChildCount());
        ads.hide("admob");
        assertTrue(ad("admob").isHidden());

        ads.show("unknown", "unit-3");
        // An unknown provider adds no fragment.
        assertNull(ad("unknown"));
    }

    @Test
    public void analyticsAndCrashReportsRunOnStartAndStop() {
        // Starting the activity logs one Crashlytics line and a Flurry session start with its key.
        assertEquals(1, ShadowLog.getLogsForTag("Crashlytics").size());
        assertEquals("onStartSession 1X43W3AVY55UWIXFI7X6", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
        // A page change logs a page view, and pause plus stop end the session, so the Flurry lines
        // come as start, view, end.
        new AndroidDevice(activity).onPageChange();
        controller.pause().stop();
        assertEquals("onPageView", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
        assertEquals("onEndSession", ShadowLog.getLogsForTag("FlurryAgent").get(2).msg);
    }
}
