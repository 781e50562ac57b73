package hr.lanlelin.n195345331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void startLoadsTheBundleWithSplashAndBridges() {
        HomeActivity activity = AppStart.launch().resume().get();
        WebView webView = activity.findViewById(R.id.webView);

        assertEquals("content://hr.lanlelin.n195345331.provider/assets/www/index.html",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
        for (String bridge : new String[] {"seStorage", "seNativeStorage", "seDevice", "seAdvertisement",
                "seActivityIndicator", "seDialog", "sePush", "seMedia", "seNavigation", "seLocation", "seAppirater",
                "seFacebookConnect", "seAudioPlayer"}) {
            assertNotNull(bridge, shadowOf(webView).getJavascriptInterface(bridge));
        }
    }
}
