package hr.lanlelin.n195345331;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void startLoadsTheBundleWithSplashAndBridges() throws Exception {
        HomeActivity activity = AppStart.launch().resume().get();
        WebView webView = activity.findViewById(R.id.webView);

        assertEquals("content://hr.lanlelin.n195345331.provider/assets/www/index.html",
                shadowOf(webView).getLastLoadedUrl());
        // Reading the loaded URL back through the content resolver shows that the provider serves
        // the bundled asset.
        InputStream page = activity.getContentResolver().openInputStream(Uri.parse(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(new String(ByteStreams.toByteArray(page), StandardCharsets.UTF_8).contains("device://ui/hideSplashScreen"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen).getVisibility());
        for (String bridge : new String[] {"seStorage", "seNativeStorage", "seDevice", "seAdvertisement",
                "seActivityIndicator", "seDialog", "sePush", "seMedia", "seNavigation", "seLocation", "seAppirater",
                "seFacebookConnect", "seAudioPlayer"}) {
            // The bridge name is the assertion message, so a missing bridge is reported by name.
            assertNotNull(bridge, shadowOf(webView).getJavascriptInterface(bridge));
        }
        // Both file-URL access settings must be off.
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs()
                || webView.getSettings().getAllowUniversalAccessFromFileURLs());
    }
}
