/*
 * Tests WebActivity, the in-app browser screen, under Robolectric. Each test starts the activity
 * with intent extras for the URL, toolbar visibility, navigation bar background and back-button
 * image, then drives its WebView through Robolectric's shadow. The shadow records loaded URLs,
 * history calls, and the WebViewClient and DownloadListener the activity installed. Tests
 * therefore call those callbacks directly and check what was loaded or which intent the activity
 * started. Images for the bar and button are real PNG files written into the app's files dir and
 * referenced through the content provider's files/ URL.
 */
package hr.lanlelin.n195345331.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import hr.lanlelin.n195345331.R;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private static final String FILES = "content://hr.lanlelin.n195345331.provider/files/";

    /**
     * setup() takes the activity through create, start and resume, so views and the first load are
     * in place when it returns; the tests pass empty strings when no bar or back image is wanted.
     */
    private static ActivityController<WebActivity> open(String url, boolean navigation, String bar, String back) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", url).putExtra("showNavigation", navigation)
                .putExtra("navigationBarBackground", bar).putExtra("backButton", back);
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    private static WebView webView(WebActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /**
     * Writes a blank width-by-height PNG into the files dir so the FILES URLs below resolve to a
     * real image; PNG ignores the quality argument.
     */
    private static void png(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), name));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void loadsItsUrlAndFinishesOnAnInvalidOne() {
        WebActivity activity = open("http://example.com/", false, "", "").get();
        assertEquals("http://example.com/", shadowOf(webView(activity)).getLastLoadedUrl());
        // With showNavigation false the toolbar is GONE rather than INVISIBLE, so it takes up no
        // space.
        assertEquals(View.GONE, activity.findViewById(R.id.navigation_toolbar).getVisibility());

        // A URL that doesn't parse makes the activity finish during setup instead of loading.
        assertTrue(open("not a url", false, "", "").get().isFinishing());
    }

    @Test
    public void barImagesLoadThroughImageLoaderAndBackButtonCloses() throws Exception {
        png("bar.png", 20, 8);
        png("back.png", 10, 10);
        WebActivity activity = open("http://example.com/", false, FILES + "bar.png", FILES + "back.png").get();
        View bar = activity.findViewById(R.id.navigation_bar);
        ImageView back = activity.findViewById(R.id.back_button);
        // The images arrive asynchronously, so this polls up to 400 times at 50 ms each (about 20
        // s). It idles the main looper each time so results posted back to it get applied, and
        // stops once both views hold bitmaps.
        for (int i = 0; i < 400 && !(bar.getBackground() instanceof BitmapDrawable
                && back.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int barHeight = activity.getResources().getDimensionPixelSize(R.dimen.navigation_bar_height);
        Bitmap barImage = ((BitmapDrawable) bar.getBackground()).getBitmap();
        assertEquals(barHeight, barImage.getHeight());
        // The bar image is scaled to the bar height while keeping its 20:8 aspect; for example, a
        // 48 px bar gives a width of round(48 * 20 / 8.0) = 120.
        assertEquals(Math.round(barHeight * 20 / 8.0), barImage.getWidth());
        int backHeight = activity.getResources().getDimensionPixelSize(R.dimen.back_button_height);
        // The back image is likewise scaled to the back-button height dimension.
        assertEquals(backHeight, ((BitmapDrawable) back.getDrawable()).getBitmap().getHeight());

        back.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressShowsWhileAPageLoadsAndLinksStayInside() {
        WebActivity activity = open("http://example.com/", false, "", "").get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progress = activity.findViewById(R.id.progress);
        // The client callbacks are called by hand because the shadow WebView loads nothing. The
        // progress view shows on start and hides on both finish and error, and hidden means
        // INVISIBLE, not GONE.
        client.onPageStarted(webView, "http://example.com/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, "http://example.com/");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        client.onPageStarted(webView, "http://example.com/", null);
        client.onReceivedError(webView, -2, "failed", "http://example.com/");
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // The client returns false, yet the next URL becomes the last loaded one, which shows the
        // client loads http links into the same WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.com/next"));
        assertEquals("http://example.com/next", shadowOf(webView).getLastLoadedUrl());
        // Non-http schemes such as sms: are handed to another app through an intent carrying the
        // URL, and the client reports them as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:123"));
        assertEquals("sms:123", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pdfDownloadsOpenInTheViewerAndOthersOutside() {
        WebActivity activity = open("http://example.com/", false, "", "").get();
        WebView webView = webView(activity);
        // The content disposition names a .pdf file while the MIME type is generic, so the file
        // name decides. The download URL is appended unencoded to the document viewer URL, which
        // is loaded in the WebView.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://a.b/doc", "", "attachment; filename=\"x.pdf\"",
                "application/octet-stream", 10);
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://a.b/doc",
                shadowOf(webView).getLastLoadedUrl());
        // Other types go out as an ACTION_VIEW intent on the download URL.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://a.b/song.mp3", "", "", "audio/mpeg", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://a.b/song.mp3", view.getDataString());
        // From here on, startActivity throws when no activity resolves the intent; nothing handles
        // the zip, so the test passes only if the activity copes without letting that exception
        // escape.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart("http://a.b/x.zip", "", "", "application/zip", 10);
    }

    @Test
    public void toolbarNavigatesReloadsAndOpensInBrowser() {
        WebActivity activity = open("http://example.com/", true, "", "").get();
        WebView webView = webView(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_toolbar).getVisibility());
        shadowOf(webView).pushEntryToHistory("http://example.com/");
        shadowOf(webView).pushEntryToHistory("http://example.com/2");
        // The toolbar handlers are called with null in place of the clicked view.
        activity.navigateBack(null);
        activity.navigateForward(null);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        activity.reload(null);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // The browser intent carries the URL currently shown, here the last history entry pushed,
        // not the starting URL.
        activity.openInBrowser(null);
        assertEquals("http://example.com/2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void recreatedFromSavedStateLoadsItsStartingUrl() {
        ActivityController<WebActivity> controller = open("http://example.com/", true, "", "");
        webView(controller.get()).loadUrl("http://example.com/other");
        // After recreation through saved state the starting URL from the intent is expected again,
        // rather than the page navigated to before.
        controller.recreate();
        assertEquals("http://example.com/", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }
}
