/*
 * Runs the web-content bundle update in phases that UpdateService carries out. checkForUpdate
 * starts a check-and-download. The caller then hands the downloaded file to unpackUpdate. Each
 * phase reports back through onReceiveResult, which starts the URI rewrite after a successful
 * unpack and finally stores a configuration path and posts a WebViewLoadEvent. This class and the
 * service read and write the same private preferences file, config.properties, which holds the
 * bundle metadata and BUNDLE_PATH. On construction it compares the packaged bundle with the
 * downloaded one; if the packaged one is newer, it resets the preferences to it and switches back
 * to the assets configuration.
 */
package hr.lanlelin.n195345331.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ixlazo.api.LatestVersion;

import hr.lanlelin.n195345331.IxlazoApp;
import hr.lanlelin.n195345331.event.BusProvider;
import hr.lanlelin.n195345331.event.WebViewLoadEvent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Every Intent sent to the service carries this instance as EXTRA_RECEIVER, so each phase's result
 * comes back here; the Handler given to the constructor decides which thread runs onReceiveResult.
 */
public class UpdateManager extends ResultReceiver
{
    public static final String DATE_FORMAT_RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

    public static final String ASSETS_CONFIGURATION_PATH =
            "content://hr.lanlelin.n195345331.provider/assets/www/resources/configuration.json";

    public static final String FILES_DIR_CONFIGURATION_PATH =
            "content://hr.lanlelin.n195345331.provider/files/resources/configuration.json";

    public static final String CONFIGURATION_PATH = "configuration_path";

    public static final String BUNDLE_PATH = "bundle.path";
    public static final String BUNDLE_URL = "bundle.url";
    public static final String BUNDLE_HASH = "bundle.hash";
    public static final String BUNDLE_CONFIGURATION_ID = "bundle.configurationId";
    public static final String BUNDLE_CRITICAL = "bundle.critical";
    public static final String BUNDLE_SCREEN_DENSITY = "bundle.screenDensity";
    public static final String BUNDLE_MODIFICATION_TIME = "bundle.modificationTime";

    /**
     * Locale.US keeps day and month names independent of the device locale. Gson in UpdateService
     * is given the same pattern, so received and stored modification times share one format.
     */
    private static final SimpleDateFormat RFC_822 = new SimpleDateFormat(DATE_FORMAT_RFC_822, Locale.US);
    private static final String TAG = UpdateManager.class.getName();
    /**
     * After a successful unpack the service renames the archive to this name in its own directory.
     * That keeps the last archive that unpacked, which onReceiveResult falls back to when a later
     * unpack fails.
     */
    private static final String ARCHIVED_BUNDLE_NAME = "bundle_archive.zip";

    private final Context ctx;
    private final String filesDir;
    /**
     * Opened under the same name as in UpdateService, so metadata written by either class is seen
     * by the other.
     */
    private final SharedPreferences config;

    public UpdateManager(Handler handler, Context ctx)
    {
        super(handler);
        this.ctx = ctx;
        this.filesDir = ctx.getFilesDir().getAbsolutePath();
        this.config = ctx.getSharedPreferences("config.properties", Context.MODE_PRIVATE);

        // This check runs every time the manager is built. The preferences are copied before
        // restarting so that the next construction finds equal ids and does not restart again.
        if ( isPackagedBundleNewerThanDownloadedBundle() )
        {
            copyBundlePropertiesToPreferences();
            restartAppWith(ASSETS_CONFIGURATION_PATH);
        }
    }

    private void copyBundlePropertiesToPreferences()
    {
        LatestVersion latestVersion = new LatestVersion();
        // A missing or non-numeric configuration id in the packaged properties makes parseLong
        // throw, and the exception escapes the constructor.
        latestVersion.configurationId = Long.parseLong(IxlazoApp.config.getProperty(BUNDLE_CONFIGURATION_ID));
        latestVersion.url = IxlazoApp.config.getProperty(BUNDLE_URL);
        latestVersion.hash = IxlazoApp.config.getProperty(BUNDLE_HASH);
        latestVersion.critical = Boolean.valueOf(IxlazoApp.config.getProperty(BUNDLE_CRITICAL));
        latestVersion.screenDensity = IxlazoApp.config.getProperty(BUNDLE_SCREEN_DENSITY);
        try
        {
            // If the packaged value does not match the pattern, the error is logged and
            // modificationTime stays as the new LatestVersion left it; updateBundlePreferences
            // then deals with the formatting in its own catch.
            latestVersion.modificationTime = RFC_822.parse(IxlazoApp.config.getProperty(BUNDLE_MODIFICATION_TIME));
        }
        catch ( ParseException e )
        {
            Log.e(TAG, e.getMessage(), e);
        }

        updateBundlePreferences(latestVersion);
    }

    private boolean isPackagedBundleNewerThanDownloadedBundle()
    {
        // Unlike the downloaded side, the packaged apiVersion is parsed without a guard, so a
        // missing value throws.
        int packagedApiVersion = Integer.parseInt(IxlazoApp.config.getProperty("apiVersion"));

        int downloadedApiVersion = -1;
        try
        {
            // The downloaded API version is taken from the version query parameter of the stored
            // bundle URL. For example, "...?version=2" yields 2. With no stored URL or no such
            // parameter, parsing fails, the error is logged, and the value stays -1.
            downloadedApiVersion = Integer.parseInt(Uri.parse(config.getString(BUNDLE_URL, "")).getQueryParameter("version"));
        }
        catch ( Exception e )
        {
            Log.e(TAG, e.getMessage(), e);
        }

        long packagedBundleConfigurationId = Long.parseLong(IxlazoApp
                .config.getProperty(BUNDLE_CONFIGURATION_ID));
        long downloadedBundleConfigurationId = -1;
        try
        {
            // -1 stands for "no downloaded bundle", so any packaged id of 0 or more counts as
            // newer.
            downloadedBundleConfigurationId = config.getLong(BUNDLE_CONFIGURATION_ID, -1);
        }
        catch ( Exception e )
        {
            Log.e(TAG, e.getMessage(), e);
            Crashlytics.logException(e);
        }

        // Either comparison alone is enough. For example, packaged apiVersion 3 against a
        // downloaded version 2 returns true even if the downloaded configuration id is higher.
        return packagedApiVersion > downloadedApiVersion ||
                packagedBundleConfigurationId > downloadedBundleConfigurationId;
    }

    /**
     * Updates shared preferences with a new configuration path and posts an
     * event so that application can restart with it.
     *
     * @param configPath App configuration path can be one of
     *                   {@link UpdateManager#ASSETS_CONFIGURATION_PATH}, {@link UpdateManager#FILES_DIR_CONFIGURATION_PATH}
     */
    private void restartAppWith(String configPath)
    {
        SharedPreferences.Editor e = config.edit();
        e.putString(CONFIGURATION_PATH, configPath);
        e.commit();

        BusProvider.getInstance().post(new WebViewLoadEvent(ASSETS_CONFIGURATION_PATH.replace("resources/configuration.json", "index.html")));
    }

    /**
     * Sets correct paths to app resources in configuration.json that is in files/resources/
     */
    private void rewriteConfigurationUris()
    {
        Intent phase3 = new Intent(ctx, UpdateService.class);
        phase3.setAction(UpdateService.ACTION_REWRITE_CONFIGURATION_URIS);
        // This file is the configuration.json that the unpack phase wrote into filesDir.
        phase3.putExtra(UpdateService.EXTRA_FILE_PATH, new File(filesDir, "/resources/configuration.json").getAbsolutePath());
        // The pattern matches a double quote followed by resources/, so only quoted relative paths
        // such as "resources/img/a.png" are changed.
        phase3.putExtra(UpdateService.EXTRA_REGEX, "\"resources/");
        phase3.putExtra(UpdateService.EXTRA_REPLACEMENT, "\"" + FILES_DIR_CONFIGURATION_PATH.replace("configuration.json", ""));
        phase3.putExtra(UpdateService.EXTRA_RECEIVER, this);
        ctx.startService(phase3);
    }

    private void updateBundlePreferences(LatestVersion latestVersion)
    {
        // The values are written under the same keys the constructor check and the service's
        // isUpdateAvailable and isScreenDensitySameAsBundled read back.
        SharedPreferences.Editor e = config.edit();
        e.putLong(BUNDLE_CONFIGURATION_ID, latestVersion.configurationId);
        e.putString(BUNDLE_URL, latestVersion.url);
        e.putString(BUNDLE_HASH, latestVersion.hash);
        e.putBoolean(BUNDLE_CRITICAL, latestVersion.critical);
        e.putString(BUNDLE_SCREEN_DENSITY, latestVersion.screenDensity);

        try
        {
            // A failure to format the time is logged. The other values are still committed,
            // without the modification time.
            e.putString(BUNDLE_MODIFICATION_TIME, RFC_822.format(latestVersion.modificationTime));
        }
        catch ( Exception ex )
        {
            Log.e(TAG, ex.getMessage(), ex);
        }

        e.commit();
    }

    /**
     * Starts the service that checks for an update and downloads it if available.
     */
    public void checkForUpdate()
    {
        Intent phase1 = new Intent(ctx, UpdateService.class);
        phase1.setAction(UpdateService.ACTION_CHECK_FOR_UPDATE);
        phase1.putExtra(UpdateService.EXTRA_DESTINATION_PATH, filesDir);
        phase1.putExtra(UpdateService.EXTRA_RECEIVER, this);
        ctx.startService(phase1);
    }

    public File getUpdate()
    {
        // BUNDLE_PATH is written by the service right after a download; there is no fallback path,
        // only the stored one.
        String path = config.getString(BUNDLE_PATH, "");
        return new File(path);
    }

    public boolean isUpdateDownloaded()
    {
        // After a successful unpack the service renames the archive to ARCHIVED_BUNDLE_NAME. If
        // the rename succeeds, the stored path no longer exists and this returns false.
        return getUpdate().exists();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        super.onReceiveResult(resultCode, resultData);

        // Codes not handled below, such as RESULT_UPDATE_NOT_AVAILABLE and
        // RESULT_UPDATE_DOWNLOAD_ERROR, fall through with no action.
        if ( resultCode == UpdateService.RESULT_UPDATE_AVAILABLE )
        {
            LatestVersion latestVersion = (LatestVersion) resultData.getSerializable(UpdateService.EXTRA_RESULT_LATEST_VERSION);
            // This only records the new metadata; unpacking does not start here and waits for a
            // call to unpackUpdate.
            updateBundlePreferences(latestVersion);
        }
        else if ( resultCode == UpdateService.RESULT_UNPACK_SUCCESS )
        {
            rewriteConfigurationUris();
        }
        else if ( resultCode == UpdateService.RESULT_UNPACK_ERROR )
        {
            // The service sends back the extras of the request, so EXTRA_FILE_PATH names the
            // archive whose unpack failed.
            String unzippedFileName = resultData.getString(UpdateService.EXTRA_FILE_PATH);
            File archivedBundleFile = new File(filesDir, ARCHIVED_BUNDLE_NAME);

            // Unpacking failed, so fall back to the last unpacked archive unless that is the one that failed
            if ( !archivedBundleFile.getAbsolutePath().equals(unzippedFileName) && archivedBundleFile.exists() )
            {
                unpackUpdate(archivedBundleFile);
            }
            else
            {
                // Reached when the fallback archive is the one that failed or when there is none,
                // which ends the chain at the packaged assets.
                restartAppWith(ASSETS_CONFIGURATION_PATH);
            }
        }
        // Since update is unzipped to files/ it's safe to use it, this call will start WebView with configuration from files/resources/
        else if ( resultCode == UpdateService.RESULT_CONFIGURATION_REWRITE_SUCCESS )
        {
            // This is the only path that switches to FILES_DIR_CONFIGURATION_PATH; it needs a
            // successful unpack followed by a successful rewrite.
            restartAppWith(FILES_DIR_CONFIGURATION_PATH);
        }
        // Rewriting failed, so revert to assets configuration
        else if ( resultCode == UpdateService.RESULT_CONFIGURATION_REWRITE_ERROR )
        {
            restartAppWith(ASSETS_CONFIGURATION_PATH);
        }
    }

    /**
     * Unpacks zipped update to app files directory.
     */
    public void unpackUpdate(File file)
    {
        Intent phase2 = new Intent(ctx, UpdateService.class);
        phase2.setAction(UpdateService.ACTION_UNPACK);
        // The archive is unpacked straight into filesDir, over any earlier unpacked files with the
        // same names.
        phase2.putExtra(UpdateService.EXTRA_FILE_PATH, file.getAbsolutePath());
        phase2.putExtra(UpdateService.EXTRA_DESTINATION_PATH, filesDir);
        // No EXTRA_DELETE_AFTER_UNPACK is set, so the service keeps the archive and renames it
        // rather than deleting it.
        phase2.putExtra(UpdateService.EXTRA_NAME_AFTER_UNPACK, ARCHIVED_BUNDLE_NAME);
        phase2.putExtra(UpdateService.EXTRA_RECEIVER, this);
        ctx.startService(phase2);
    }
}
