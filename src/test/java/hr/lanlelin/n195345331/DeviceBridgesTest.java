/*
 * Drives the page bridges of the home activity under Robolectric and checks what they do to
 * dialogs, views, window flags, the activity and the JavaScript calls loaded into the WebView.
 * Each test gets a bridge by the name the page uses, calls it as the page would, and reads the
 * last loaded javascript: url to see which callback ran.
 */
package hr.lanlelin.n195345331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

import com.ixlazo.javascript.ActivityIndicator;
import com.ixlazo.javascript.AndroidDevice;
import com.ixlazo.javascript.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DeviceBridgesTest extends HomeTestBase {
    @Test
    public void deviceGivesConfigPathIdAndSysInfo() throws Exception {
        AndroidDevice device = bridge("seDevice");
        JSONObject config = new JSONObject(device.getConfig());
        assertEquals(IxlazoApp.config.getProperty("ixlazoApi"), config.getString("ixlazoApi"));
        assertTrue(config.getBoolean("loadLocalResources"));
        // Page resources come through the bundle provider's assets root.
        assertEquals("content://hr.lanlelin.n195345331.provider/assets/www/resources/configuration.json",
                device.getConfigurationPath());
        String id = device.getDeviceId();
        // The id is 16 characters, and a second call gives the same value.
        assertEquals(16, id.length());
        assertEquals(id, device.getDeviceId());

        device.getSysInfo("sysInfo");
        String call = lastLoaded();
        assertTrue(call, call.startsWith("javascript:sysInfo({"));
        assertTrue(call, call.contains("\"measurementSystem\""));
        // Only called, to show that a page change does not throw.
        device.onPageChange();
    }

    @Test
    public void dialogButtonsReachTheirCallbacksAndMoreThanTwoAreRefused() throws Exception {
        Dialog dialog = bridge("seDialog");
        // With one button only the positive one is visible, and it runs the first callback.
        dialog.show("Title", "Message", new String[] {"onOk"}, new String[] {"OK"});
        AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(one.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        one.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:onOk()", lastLoaded());

        // With two buttons the first pair goes to the negative button and the second to the
        // positive one.
        dialog.show("Title", null, new String[] {"onNo", "onYes"}, new String[] {"No", "Yes"});
        AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", two.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        two.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:onNo()", lastLoaded());

        // Three buttons or none are refused: no dialog is built, so the latest dialog stays the
        // two-button one.
        dialog.show("Title", null, new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"});
        dialog.show("Title", null, new String[0], new String[0]);
        assertSame(two, ShadowAlertDialog.getLatestAlertDialog());

        // A call from a thread other than the main one still shows a dialog once the main looper
        // has run, so show hands its work to the main thread.
        Thread bridgeThread = new Thread(() -> dialog.show("Title", null, new String[] {"a"}, new String[] {"A"}));
        bridgeThread.start();
        bridgeThread.join();
        idle();
        assertNotSame(two, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void activityIndicatorShowsHidesAndGoesOnPause() {
        ActivityIndicator indicator = bridge("seActivityIndicator");
        indicator.show();
        assertTrue(indicator.isShowing());
        indicator.hide();
        assertFalse(indicator.isShowing());
        indicator.show();
        // Pausing the activity hides the indicator, and show has no effect until it resumes.
        controller.pause();
        assertFalse(indicator.isShowing());
        indicator.show();
        assertFalse("not shown while the activity is hidden", indicator.isShowing());
    }

    @Test
    public void backKeyAsksThePageWhichMayFinish() {
        activity.onBackPressed();
        // Back does not finish the activity itself; it asks the page, which answers through
        // seNavigation.onBackPressed with whether it handled the press.
        assertEquals("javascript:seNavigation.onBackPressed(navigateBack(1))", lastLoaded());
        Object navigation = bridge("seNavigation");
        ReflectionHelpers.callInstanceMethod(navigation, "onBackPressed", ClassParameter.from(boolean.class, true));
        idle();
        assertFalse(activity.isFinishing());
        // false means the page did not navigate, so the activity finishes.
        ReflectionHelpers.callInstanceMethod(navigation, "onBackPressed", ClassParameter.from(boolean.class, false));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenVideoClosesFirstOnBack() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The video view goes into webViewLayout and activity_not_responding is hidden, with the
        // window made fullscreen.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webViewLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.activity_not_responding).getVisibility());
        assertSame(activity.findViewById(R.id.webViewLayout), video.getParent());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String before = lastLoaded();

        // Back first closes the video: the WebView's callback runs, the views and flag are
        // restored, and the page is not asked.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_not_responding).getVisibility());
        assertEquals(null, video.getParent());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(before, lastLoaded());
        assertEquals(View.VISIBLE, chrome.getVideoLoadingProgressView().getVisibility());
    }

    @Test
    public void pageHearsPauseAndResume() {
        controller.pause();
        assertEquals("javascript:onPause()", lastLoaded());
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        // Resume is not passed to the page while the splash screen shows; after hideSplashScreen
        // it is.
        controller.resume();
        assertEquals("javascript:onPause()", lastLoaded());
        activity.hideSplashScreen();
        controller.pause().resume();
        assertEquals("javascript:onResume()", lastLoaded());
    }
}
