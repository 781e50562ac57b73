package hr.lanlelin.n195345331;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The launcher's part under Robolectric: starts HomeActivity from the manifest's launch intent,
 * runs the services the app starts and prints what the screen holds. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // launch only creates and starts; resume and visible finish the lifecycle so the views are
        // attached.
        HomeActivity activity = launch().resume().visible().get();
        // Services started during launch run now, before the screen is read.
        runStartedServices();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Splash screen showing: "
                + (activity.findViewById(R.id.splashscreen).getVisibility() == View.VISIBLE));
        // Robolectric's shadow keeps the bridges in its private field "javascriptInterfaces", read
        // by reflection; renaming it there breaks this line.
        Map<String, Object> bridges = ReflectionHelpers.getField(shadowOf(webView), "javascriptInterfaces");
        System.out.println("Bridges: " + bridges.keySet());
    }

    /**
     * Creates and starts HomeActivity from the launch intent that the manifest declares.
     */
    public static ActivityController<HomeActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launch intent gives the activity the same action and categories as a
        // launcher start.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(HomeActivity.class, launch).create().start();
    }

    /**
     * Runs each service the app started, as Android would, until none is left.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every started service is taken to be an IntentService.
            Class<? extends IntentService> service =
                    (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            // Idling runs what the service posted, which may start more services, hence the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
