/*
 * Loads the app configuration from config.properties into a static field at process start and sets
 * up the image loader; it also keeps a static flag of whether an activity is in the foreground,
 * set by activityResumed and activityPaused.
 */
package hr.lanlelin.n195345331;

import android.app.Application;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;

public class IxlazoApp extends Application {
    private static final String TAG = IxlazoApp.class.getName();

    public static AssetsProperties config;

    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        config = new AssetsProperties(this);
        // A failed load is only logged, so startup goes on.
        try {
            config.load("config.properties");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
