/*
 * Exercises the app's web-bundle update path end to end under Robolectric. Before each test, a
 * local update server is started on a free port over a fresh temporary folder, and the app's API
 * setting is pointed at it; the server is stopped afterwards. Tests place a zip in that folder
 * with serve, launch the app through AppStart and run its started services. They then check the
 * preferences UpdateManager keeps and the files left in the app's files dir. The main test
 * downloads on one start and checks the unpacked result after the activity is stopped and started
 * again, while the fallback tests seed the preferences or files dir directly.
 */
package hr.lanlelin.n195345331.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.common.io.Files;
import com.ixlazo.javascript.AndroidDevice;
import com.sun.net.httpserver.HttpServer;

import hr.lanlelin.n195345331.AppStart;
import hr.lanlelin.n195345331.HomeActivity;
import hr.lanlelin.n195345331.IxlazoApp;
import hr.lanlelin.n195345331.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The URL the home WebView is expected to show once a bundle is unpacked; it points into the
     * content provider's assets path.
     */
    private static final String INDEX = "content://hr.lanlelin.n195345331.provider/assets/www/index.html";

    private final Context app = RuntimeEnvironment.getApplication();
    private final File filesDir = app.getFilesDir();
    /**
     * The preferences file whose UpdateManager keys these tests read and seed; Robolectric gives
     * each test a fresh application, so values don't carry over between tests.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("config.properties", Context.MODE_PRIVATE);
    private File bundles;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        bundles = Files.createTempDir();
        server = UpdateServer.start(bundles, 0);
        // Port 0 lets the server pick a free port, so the real one is read back from its address
        // and written into the app's config before any launch.
        IxlazoApp.config.setProperty("ixlazoApi", "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds an in-memory zip from alternating entry names and UTF-8 contents, e.g. zip("a", "1",
     * "b", "2") gives two entries; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException at the last name.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndContents[i]));
            zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * The served bundle includes a "../outside.txt" entry whose name climbs out of the target
     * folder, so the unpacking test can check that nothing is written above the files dir.
     */
    private File serve(long modifiedSeconds) throws Exception {
        File bundle = new File(bundles, "bundle.zip");
        Files.write(zip("index.html", "<html></html>", "resources/configuration.json", "{\"logo\": \"resources/logo.png\"}",
                "../outside.txt", "x"), bundle);
        // The server reports the configuration id as the file's modification time in whole
        // seconds, so serve(1700000000L) makes it answer configurationId 1700000000.
        bundle.setLastModified(modifiedSeconds * 1000);
        return bundle;
    }

    private File downloaded() {
        return new File(prefs.getString(UpdateManager.BUNDLE_PATH, ""));
    }

    private static String lastLoaded(HomeActivity activity) {
        // Robolectric's WebView shadow records the last URL passed to loadUrl, which is how the
        // tests see what the home screen displays.
        return org.robolectric.Shadows.shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView))
                .getLastLoadedUrl();
    }

    @Test
    public void newerBundleIsDownloadedThenUnpackedAndRewrittenOnTheNextStart() throws Exception {
        File served = serve(1700000000L);
        ActivityController<HomeActivity> controller = AppStart.launch().resume();
        // Runs the services the launch started, so the update check has happened before the
        // assertions below.
        AppStart.runStartedServices();

        File downloaded = downloaded();
        // The saved file must be byte for byte the zip that was served.
        assertTrue(Arrays.equals(Files.toByteArray(served), Files.toByteArray(downloaded)));
        assertEquals(1700000000L, prefs.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1));
        // The test server copies the request's versionId parameter into the bundle URL it returns,
        // so this checks that the app asked with version 3 and stored that URL.
        assertTrue(prefs.getString(UpdateManager.BUNDLE_URL, "").endsWith("/bundles/bundle.zip?version=3"));
        // mdpi is Robolectric's default screen density, and it is recorded with the download.
        assertEquals("mdpi", prefs.getString(UpdateManager.BUNDLE_SCREEN_DENSITY, ""));

        // Stopping and starting the activity is the second start, at which the downloaded zip is
        // applied; the splash screen is expected to be showing while the activity is stopped.
        controller.pause().stop();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.splashscreen).getVisibility());
        controller.start().resume();
        AppStart.runStartedServices();

        assertTrue(new File(filesDir, "index.html").exists());
        // outside.txt would land next to the files dir if the "../" entry were followed, so it
        // must not exist.
        assertFalse(new File(filesDir.getParentFile(), "outside.txt").exists());
        // After unpacking, the downloaded zip is gone and a copy is kept as bundle_archive.zip,
        // the file the fallback tests below rely on.
        assertFalse(downloaded.exists());
        assertTrue(new File(filesDir, "bundle_archive.zip").exists());
        // The relative logo path in configuration.json is rewritten to a content provider URL
        // under files/.
        assertEquals("{\"logo\": \"content://hr.lanlelin.n195345331.provider/files/resources/logo.png\"}",
                Files.asCharSource(new File(filesDir, "resources/configuration.json"), StandardCharsets.UTF_8).read());
        assertEquals(UpdateManager.FILES_DIR_CONFIGURATION_PATH, new AndroidDevice(app).getConfigurationPath());
        assertEquals(INDEX, lastLoaded(controller.get()));
        // Lists this process's open file descriptors, which needs /proc as on Linux; none may
        // point into the files dir, so every stream opened on the bundle must have been closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(filesDir.getCanonicalPath()));
        }
    }

    @Test
    public void noNewerBundleOrNoServerDownloadsNothing() throws Exception {
        // A modification time of 0 gives configuration id 0, which at the default density leads to
        // no download, and 0 is the id stored.
        serve(0);
        AppStart.launch().resume();
        AppStart.runStartedServices();
        assertFalse(downloaded().exists());
        assertEquals(0, prefs.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1));

        // With the server stopped the newer bundle can't be fetched, so the second launch also
        // downloads nothing and the stored id stays 0.
        server.stop(0);
        serve(1700000000L);
        AppStart.launch().resume();
        AppStart.runStartedServices();
        assertFalse(downloaded().exists());
        assertEquals(0, prefs.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void anotherScreenDensityFetchesTheBundle() throws Exception {
        serve(0);
        AppStart.launch().resume();
        AppStart.runStartedServices();
        assertTrue(downloaded().exists());
        assertEquals("xhdpi", prefs.getString(UpdateManager.BUNDLE_SCREEN_DENSITY, ""));
    }

    /**
     * Imitates an interrupted update: the first 40 bytes of a valid zip are written under the
     * given name in the files dir and BUNDLE_PATH points at them, a complete copy is optionally
     * placed as bundle_archive.zip, and the app is then launched.
     */
    private void startWithBrokenUpdate(String name, boolean goodArchive) throws Exception {
        byte[] good = zip("index.html", "<html></html>", "resources/configuration.json", "{}");
        File broken = new File(filesDir, name);
        Files.write(Arrays.copyOf(good, 40), broken);
        if (goodArchive) {
            Files.write(good, new File(filesDir, "bundle_archive.zip"));
        }
        prefs.edit().putString(UpdateManager.BUNDLE_PATH, broken.getAbsolutePath()).commit();
        AppStart.launch().resume();
        AppStart.runStartedServices();
    }

    @Test
    public void brokenUpdateFallsBackToTheArchivedBundle() throws Exception {
        // The truncated download can't be unpacked, so the good archive is unpacked instead and
        // the configuration path moves to the files dir.
        startWithBrokenUpdate("bundle.zip", true);
        assertTrue(new File(filesDir, "index.html").exists());
        assertEquals(UpdateManager.FILES_DIR_CONFIGURATION_PATH, prefs.getString(UpdateManager.CONFIGURATION_PATH, ""));
    }

    @Test
    public void brokenArchivedBundleFallsBackToTheAssets() throws Exception {
        // The path starts at the files dir; because the pending update is itself the truncated
        // archive and no good copy exists, the app has to fall back to the packaged assets.
        prefs.edit().putString(UpdateManager.CONFIGURATION_PATH, UpdateManager.FILES_DIR_CONFIGURATION_PATH).commit();
        startWithBrokenUpdate("bundle_archive.zip", false);
        assertEquals(UpdateManager.ASSETS_CONFIGURATION_PATH, prefs.getString(UpdateManager.CONFIGURATION_PATH, ""));
    }

    @Test
    public void newerPackagedBundleResetsToTheAssetsAtStart() {
        prefs.edit().putString(UpdateManager.CONFIGURATION_PATH, UpdateManager.FILES_DIR_CONFIGURATION_PATH)
                .putString(UpdateManager.BUNDLE_URL, "http://h/b.zip?version=3")
                .putLong(UpdateManager.BUNDLE_CONFIGURATION_ID, 5).commit();
        // The constructor alone applies the start-time check here, with null for its first
        // argument.
        new UpdateManager(null, app);
        assertEquals(UpdateManager.FILES_DIR_CONFIGURATION_PATH, prefs.getString(UpdateManager.CONFIGURATION_PATH, ""));

        // Only the version in the stored bundle URL changes between the two constructions:
        // version=3 keeps the files dir, while version=2 resets the configuration path to the
        // assets and the configuration id to 0.
        prefs.edit().putString(UpdateManager.BUNDLE_URL, "http://h/b.zip?version=2").commit();
        new UpdateManager(null, app);
        assertEquals(UpdateManager.ASSETS_CONFIGURATION_PATH, prefs.getString(UpdateManager.CONFIGURATION_PATH, ""));
        assertEquals(0, prefs.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1));
    }
}
