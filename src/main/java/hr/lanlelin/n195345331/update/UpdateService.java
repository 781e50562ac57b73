/*
 * A background IntentService that carries out the update phases UpdateManager requests: check the
 * server and download a bundle, unzip an archive, or rewrite paths in a configuration file. Each
 * Intent names one action and carries the extras that action needs, including a ResultReceiver
 * that gets one of the RESULT codes when the action ends. The check reads the stored bundle
 * metadata from config.properties, the same preferences file UpdateManager writes, and records the
 * downloaded file's path there. The unpack and rewrite actions send back the request's own extras,
 * so the receiver can tell which file the result concerns.
 */
package hr.lanlelin.n195345331.update;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixlazo.api.LatestVersion;
import com.ixlazo.api.IxlazoService;

import hr.lanlelin.n195345331.IxlazoApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class UpdateService extends IntentService
{
    public static final String
            ACTION_CHECK_FOR_UPDATE = "com.ixlazo.intent.action.CHECK_FOR_UPDATE",
            ACTION_REWRITE_CONFIGURATION_URIS = "com.ixlazo.intent.action.REWRITE_CONFIGURATION_URIS",
            ACTION_UNPACK = "com.ixlazo.intent.action.UNPACK";

    public static final String
            EXTRA_DELETE_AFTER_UNPACK = "delete_after_unpack",
            EXTRA_DESTINATION_PATH = "destination_path",
            EXTRA_FILE_PATH = "file_path",
            EXTRA_NAME_AFTER_UNPACK = "name_after_unpack",
            EXTRA_RECEIVER = "receiver",
            EXTRA_REGEX = "regex",
            EXTRA_REPLACEMENT = "replacement";

    /**
     * These codes are the only results sent. 1 to 3 end a check, 4 and 5 end an unpack, and 6 and
     * 7 end a rewrite.
     */
    public static final int
            RESULT_UPDATE_AVAILABLE = 1,
            RESULT_UPDATE_NOT_AVAILABLE = 2,
            RESULT_UPDATE_DOWNLOAD_ERROR = 3,
            RESULT_UNPACK_SUCCESS = 4,
            RESULT_UNPACK_ERROR = 5,
            RESULT_CONFIGURATION_REWRITE_SUCCESS = 6,
            RESULT_CONFIGURATION_REWRITE_ERROR = 7;

    public static final String
            EXTRA_RESULT_BUNDLE = "bundle",
            EXTRA_RESULT_LATEST_VERSION = "latestVersion";

    private static final String
            TAG = UpdateService.class.getName();

    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every handler below can use
     * it.
     */
    private SharedPreferences config;

    public UpdateService()
    {
        super(UpdateService.class.getSimpleName());
    }

    /**
     * Checks for a newer bundle and downloads its archive to the given directory.
     *
     * @param receiver        Result receiver
     * @param destinationPath Path in app files dir where to download update archive
     * @throws IOException When the update archive cannot be downloaded
     */
    private void checkForUpdate(ResultReceiver receiver, String destinationPath)
            throws IOException
    {
        LatestVersion latest = getLatestVersion();
        // A download happens either when the server offers a higher configuration id or when the
        // device density differs from the stored bundle's. With no stored density, the empty
        // string never matches, so the first check always downloads.
        boolean isUpdateAvailable = isUpdateAvailable(latest) || !isScreenDensitySameAsBundled();

        if ( isUpdateAvailable )
        {
            String bundleFileName =
                    URLUtil.guessFileName(latest.url, null, "application/octet-stream");
            File bundleFile = new File(destinationPath, bundleFileName);
            download(latest.url, bundleFile);

            Log.d(TAG, "Bundle downloaded: " + bundleFile.exists() + " from " + latest.url);

            // The path is stored before the receiver hears of the update, so
            // UpdateManager.getUpdate already finds it when RESULT_UPDATE_AVAILABLE arrives.
            writeBundlePathToPreferences(bundleFile);

            Bundle resultData = new Bundle();
            resultData.putSerializable(EXTRA_RESULT_LATEST_VERSION, latest);
            // The receiver is handed both the version metadata and the absolute path of the
            // downloaded file.
            resultData.putString(EXTRA_RESULT_BUNDLE, bundleFile.getAbsolutePath());

            receiver.send(RESULT_UPDATE_AVAILABLE, resultData);
        }
        else
        {
            receiver.send(RESULT_UPDATE_NOT_AVAILABLE, null);
        }
    }

    /**
     * Downloads file from a given URL to given path.
     */
    private void download(String url, File file)
            throws IOException
    {
        URL source = new URL(url);
        // Any I/O error propagates to onHandleIntent, which reports it as
        // RESULT_UPDATE_DOWNLOAD_ERROR.
        HttpURLConnection c = (HttpURLConnection) source.openConnection();
        InputStream in = c.getInputStream();
        FileOutputStream out = new FileOutputStream(file);
        ByteStreams.copy(in, out);
        in.close();
        out.close();
    }

    /**
     * Depending on what configuration path is stored in shared preferences, returns
     * full update type or diff update type.
     */
    private String getBundleType()
    {
        String currentConfigurationPath = config.getString(
                UpdateManager.CONFIGURATION_PATH, UpdateManager.ASSETS_CONFIGURATION_PATH);

        // When nothing is stored, the default is the assets path, so a fresh install asks for
        // "full". Only after a switch to the files configuration is "diff" requested.
        return UpdateManager.ASSETS_CONFIGURATION_PATH.equals(currentConfigurationPath) ?
                "full" : "diff";
    }

    /**
     * Gets the name of the screen density's folder in Android's resources. Names vary
     * for different screen pixel densities.
     */
    private String getDensityName()
    {
        float density = getResources().getDisplayMetrics().density;

        String name;
        // The thresholds are checked from the highest down, so each density gets the largest
        // bucket it reaches. For example, 2.625 gives "xhdpi", 1.0 gives "mdpi" and 0.75 gives
        // "ldpi".
        if ( density >= 3.0 )
            name = "xxhdpi";
        else if ( density >= 2.0 )
            name = "xhdpi";
        else if ( density >= 1.5 )
            name = "hdpi";
        else if ( density >= 1.0 )
            name = "mdpi";
        else
            name = "ldpi";

        return name;
    }

    /**
     * Returns the latest version available for currently used bundle. It needs
     * to know current network, bundle version and last used configuration id
     * for a server to be able to return the latest version of the bundle.
     */
    private LatestVersion getLatestVersion()
    {
        String ixlazoApiUrl = IxlazoApp.config.getProperty("ixlazoApi");
        String baseUrl = ixlazoApiUrl.endsWith("/api") ?
                ixlazoApiUrl.substring(0, ixlazoApiUrl.lastIndexOf("/api")) :
                ixlazoApiUrl;

        Gson gson = new GsonBuilder()
                .setDateFormat(UpdateManager.DATE_FORMAT_RFC_822)
                .create();
        GsonConverter converter = new GsonConverter(gson);

        RestAdapter adapter =
                new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.BASIC)
                        .setEndpoint(baseUrl)
                        .setConverter(converter)
                        .build();

        long networkId = Long.parseLong(IxlazoApp.config.getProperty("networkId"));
        int versionId = Integer.parseInt(IxlazoApp.config.getProperty("apiVersion"));
        String densityName = getDensityName();
        // -1 is sent when no bundle metadata has been stored yet.
        long configurationId = config.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1);
        String bundleType = getBundleType();

        IxlazoService api = adapter.create(IxlazoService.class);
        // This is a blocking network call made on the service's worker thread. Any failure
        // propagates to onHandleIntent.
        LatestVersion latestVersion =
                api.getLatestVersion(networkId, versionId, densityName, configurationId, bundleType);
        // The density is not taken from the server reply but set to the device's own. It is later
        // stored by UpdateManager and compared in isScreenDensitySameAsBundled.
        latestVersion.screenDensity = densityName;

        return latestVersion;
    }

    private boolean isScreenDensitySameAsBundled()
    {
        String bundledScreenDensityName = config.getString(UpdateManager.BUNDLE_SCREEN_DENSITY, "");
        // The comparison ignores case, so "XHDPI" stored matches "xhdpi".
        return getDensityName().equalsIgnoreCase(bundledScreenDensityName);
    }

    /**
     * Checks if a given update is newer than currently installed.
     *
     * @param latestVersion Latest version info needed to determine if an update is available.
     * @return True if a given update is newer than currently installed.
     */
    private boolean isUpdateAvailable(LatestVersion latestVersion)
    {
        long current = config.getLong(UpdateManager.BUNDLE_CONFIGURATION_ID, -1);
        // Only a strictly higher id counts. With nothing stored, current is -1, so any id of 0 or
        // more is an update.
        return latestVersion.configurationId > current;
    }

    /**
     * Rescans configuration.json and replaces every match of the regex, so that
     * resource paths are loaded through the content provider.
     *
     * @param file        Configuration.json to be rescanned
     * @param regex       Regular expression to be searched in file
     * @param replacement Replacement expression
     */
    private void rewrite(File file, String regex, String replacement) throws IOException
    {
        Stopwatch stopwatch = Stopwatch.createStarted();
        InputStream in = new FileInputStream(file);
        // The whole file is read into one String, which is why onHandleIntent also catches
        // OutOfMemoryError for this action.
        String content = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        in.close();

        // The regex argument is a Java regular expression, and replaceAll changes every match in
        // the file, not only the first.
        content = content.replaceAll(regex, replacement);
        in = new ByteArrayInputStream(content.getBytes());

        // The file is overwritten in place only after the replacement has been computed in memory.
        FileOutputStream out = new FileOutputStream(file);
        ByteStreams.copy(in, out);
        out.close();

        Log.d(TAG, "Rewriting configuration in " + stopwatch);
    }

    /**
     * Unzips archived bundle to a given destination directory.
     *
     * @param archivedBundle Zipped bundle
     * @param destination    Directory to unzip to
     * @throws IOException When reading the archive or writing a file fails
     */
    private void unpack(InputStream archivedBundle, String destination)
            throws IOException
    {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // The trailing separator makes the prefix test below match whole directory names only, so
        // a sibling such as "files2" does not pass for "files".
        String destinationRoot = new File(destination).getCanonicalPath() + File.separator;

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(archivedBundle));
        ZipEntry entry;
        while ( (entry = zis.getNextEntry()) != null )
        {
            // Entries whose canonical path falls outside destinationRoot, such as "../x", are
            // skipped and nothing is written for them.
            File file = new File(destination, entry.getName());

            // Skip entries that would end up outside the destination directory
            if ( !file.getCanonicalPath().startsWith(destinationRoot) )
                continue;

            if ( entry.isDirectory() )
            {
                file.mkdirs();
            }
            else
            {
                File parent = file.getParentFile();
                // Parent directories are created for file entries too, because an archive may list
                // files without separate directory entries.
                if ( !parent.exists() )
                    parent.mkdirs();

                FileOutputStream out = new FileOutputStream(file);
                // ByteStreams.copy reads the ZipInputStream only up to the end of the current
                // entry, so each file gets exactly that entry's bytes.
                ByteStreams.copy(zis, out);
                out.close();
                zis.closeEntry();
            }
        }

        zis.close();
        Log.d(TAG, "Unzipping to " + destination + " in " + stopwatch);
    }

    private void writeBundlePathToPreferences(File file)
    {
        SharedPreferences.Editor e = config.edit();
        e.putString(UpdateManager.BUNDLE_PATH, file.getAbsolutePath());
        e.commit();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.config = getSharedPreferences("config.properties", MODE_PRIVATE);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        // Every branch sends its result through this receiver, which is taken from the Intent as
        // given.
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        if ( ACTION_CHECK_FOR_UPDATE.equals(action) )
        {
            try
            {
                String destination = intent.getStringExtra(EXTRA_DESTINATION_PATH);
                // Any exception from the check, download or preference write is reported the same
                // way, as RESULT_UPDATE_DOWNLOAD_ERROR.
                checkForUpdate(receiver, destination);
            }
            catch ( Exception e )
            {
                Log.e(TAG, e.getMessage(), e);
                receiver.send(RESULT_UPDATE_DOWNLOAD_ERROR, null);
            }
        }
        else if ( ACTION_UNPACK.equals(action) )
        {
            String zipFile = intent.getStringExtra(EXTRA_FILE_PATH);
            String unzipFolder = intent.getStringExtra(EXTRA_DESTINATION_PATH);

            try
            {
                InputStream is = new FileInputStream(zipFile);
                unpack(is, unzipFolder);

                // Deleting takes priority over renaming. When neither extra is set, the archive
                // stays where it is under its own name.
                boolean deleteOnUnpack = intent.getBooleanExtra(EXTRA_DELETE_AFTER_UNPACK, false);
                String nameAfterUnpack = intent.getStringExtra(EXTRA_NAME_AFTER_UNPACK);
                File file = new File(zipFile);

                if ( deleteOnUnpack )
                {
                    file.delete();
                }
                else if ( !TextUtils.isEmpty(nameAfterUnpack) )
                {
                    File dest = new File(file.getParentFile(), nameAfterUnpack);
                    boolean success = file.renameTo(dest);
                    // The rename result is only logged, and RESULT_UNPACK_SUCCESS is sent either
                    // way.
                    Log.d(TAG, "File " + file + " renamed to " + dest + " with succes=" + success);
                }

                // The request extras are returned, so the receiver can read EXTRA_FILE_PATH and
                // EXTRA_NAME_AFTER_UNPACK.
                receiver.send(UpdateService.RESULT_UNPACK_SUCCESS, intent.getExtras());
            }
            catch ( IOException e )
            {
                Log.e(TAG, e.getMessage(), e);
                receiver.send(UpdateService.RESULT_UNPACK_ERROR, intent.getExtras());
            }
        }
        else if ( ACTION_REWRITE_CONFIGURATION_URIS.equals(action) )
        {
            String configFile = intent.getStringExtra(UpdateService.EXTRA_FILE_PATH);
            String regex = intent.getStringExtra(UpdateService.EXTRA_REGEX);
            String replacement = intent.getStringExtra(UpdateService.EXTRA_REPLACEMENT);

            try
            {
                rewrite(new File(configFile), regex, replacement);
                // Success is sent only after rewrite has written the whole file back.
                receiver.send(UpdateService.RESULT_CONFIGURATION_REWRITE_SUCCESS, intent.getExtras());
            }
            catch ( IOException e )
            {
                Log.e(TAG, e.getMessage(), e);
                receiver.send(UpdateService.RESULT_CONFIGURATION_REWRITE_ERROR, intent.getExtras());
            }
            catch ( OutOfMemoryError e )
            {
                Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
                receiver.send(UpdateService.RESULT_CONFIGURATION_REWRITE_ERROR, intent.getExtras());
            }
        }
    }
}
