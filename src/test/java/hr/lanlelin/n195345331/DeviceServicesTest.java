/*
 * Drives the home activity's device bridges: push notifications opened from the tray or received
 * in front, location updates across pause and resume, image picking, and the rating prompt. Each
 * test acts through an intent, a simulated system event or a bridge object looked up by its
 * JavaScript name. It then runs the main looper and checks the last URL the WebView loaded or the
 * latest alert dialog. Results reach the page as javascript: URLs that call a named function or
 * executeRemoteAction.
 */
package hr.lanlelin.n195345331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.ixlazo.javascript.Appirater;
import com.ixlazo.javascript.LocationListener;
import com.ixlazo.javascript.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest extends HomeTestBase {
    /**
     * Every push uses notification id 7, the same id that openNotification posts and then expects
     * to be gone.
     */
    private static Intent push(String action, String alert, String actionId) {
        return new Intent(action).putExtra("com.urbanairship.push.ALERT", alert)
                .putExtra("com.urbanairship.push.NOTIFICATION_ID", 7).putExtra("actionId", actionId);
    }

    /**
     * Returns the latest alert dialog, which is the earlier one again when the opened intent shows
     * no new dialog.
     */
    private AlertDialog openNotification(String alert, String actionId) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        manager.notify(7, new Notification());
        controller.newIntent(push("com.urbanairship.push.NOTIFICATION_OPENED", alert, actionId));
        activity.hideSplashScreen();
        idle();
        // A null lookup shows that opening the push cancelled notification 7 in the tray.
        assertNull(shadowOf(manager).getNotification(7));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void openedNotificationShowsItsAlertAndRunsItsAction() {
        AlertDialog dialog = openNotification("News", "a1");
        assertEquals("News", shadowOf(dialog).getMessage().toString());
        // The negative button must leave the page alone, so the last loaded URL is saved for
        // comparison.
        String before = lastLoaded();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(before, lastLoaded());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button runs the action by loading executeRemoteAction with the quoted
        // action id.
        assertEquals("javascript:executeRemoteAction(\"a1\")", lastLoaded());

        // With a null alert no new dialog appears, since the same dialog comes back, and action a2
        // runs at once.
        assertSame(dialog, openNotification(null, "a2"));
        assertEquals("javascript:executeRemoteAction(\"a2\")", lastLoaded());
        // With neither alert nor action id nothing is loaded, so the last call is still a2.
        openNotification(null, null);
        assertEquals("javascript:executeRemoteAction(\"a2\")", lastLoaded());
    }

    @Test
    public void pushArrivingInFrontShowsItsAlert() {
        // A push received while the activity is in front must still show its alert and run its
        // action on the positive button.
        RuntimeEnvironment.getApplication().sendBroadcast(push("com.urbanairship.push.PUSH_RECEIVED", "Live", "a3"));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Live", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:executeRemoteAction(\"a3\")", lastLoaded());
    }

    @Test
    public void locationUpdatesFollowResumeAndPauseAndThePageGetsTheFix() {
        // The permission is granted first, so the pause and resume that follow happen with
        // location allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.ACCESS_FINE_LOCATION);
        controller.pause().resume();
        LocationManager manager = activity.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(16.25);
        shadowOf(manager).simulateLocation(fix);
        idle();
        LocationListener location = bridge("seLocation");
        // The named callback gets a JSON object holding the latest latitude and longitude.
        location.getLastLocation("onFix");
        assertTrue(lastLoaded(), lastLoaded().matches("javascript:onFix\\(\\{.*\"latitude\":45.5,\"longitude\":16.25.*\\}\\)"));

        // A location simulated at latitude 1 while paused is not taken up, so after resume the
        // page still gets 45.5.
        controller.pause();
        fix.setLatitude(1);
        shadowOf(manager).simulateLocation(fix);
        controller.resume();
        location.getLastLocation("onFix");
        assertTrue(lastLoaded(), lastLoaded().contains("\"latitude\":45.5"));
    }

    @Test
    public void pickedImageReachesThePageAndACancelledPickNothing() {
        Media media = bridge("seMedia");
        media.pickImage("onPick");
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A cancelled pick loads nothing, so the last URL is still the start page.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("content://hr.lanlelin.n195345331.provider/assets/www/index.html", lastLoaded());

        media.pickImage("onPick");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        // The picked URI reaches the callback as a JSON string with its slashes escaped as \/.
        assertEquals("javascript:onPick(\"content:\\/\\/media\\/1\")", lastLoaded());
    }

    /**
     * Runs the looper first, then reports count launches and returns the latest dialog, or null
     * when none has been shown yet.
     */
    private AlertDialog launches(int count) {
        idle();
        Appirater appirater = bridge("seAppirater");
        for (int i = 0; i < count; i++) {
            appirater.appLaunched();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void ratingPromptAsksAfterLaunchesAndHonoursTheAnswer() {
        // Four launches show nothing and the fifth shows the prompt, so it appears on launch five.
        assertNull(launches(4));
        AlertDialog prompt = launches(1);
        // After the neutral answer, four more launches show nothing new and the fifth shows a new
        // prompt, so the count starts again.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertSame(prompt, launches(4));
        AlertDialog again = launches(1);
        assertNotSame(prompt, again);

        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer opens the store page for this package, and after it ten more
        // launches show no new prompt.
        assertEquals("market://details?id=hr.lanlelin.n195345331", nextStartedActivity().getDataString());
        assertSame(again, launches(10));
    }

    @Test
    public void declinedRatingPromptNeverAsksAgain() {
        AlertDialog prompt = launches(5);
        // The negative answer stops the prompt for good: ten more launches show no new one.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertSame(prompt, launches(10));
    }
}
