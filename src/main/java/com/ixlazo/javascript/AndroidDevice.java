package com.ixlazo.javascript;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.squareup.otto.Bus;

import hr.lanlelin.n195345331.IxlazoApp;
import hr.lanlelin.n195345331.event.BusProvider;
import hr.lanlelin.n195345331.event.MainThreadBus;
import hr.lanlelin.n195345331.event.WebViewLoadEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an access point to the native code for web app
 */
public class AndroidDevice {
	private static final String DEVICE_ID = "DEVICEID";

	/**
	 * JavaScript interface name
	 */
	public static final String JS_INTERFACE_NAME = "seDevice";
	private static final String TAG = AndroidDevice.class.getName();
	/**
	 * Static cache, shared by all instances for the life of the process.
	 */
	private static String sID = null;

	private final Bus bus = new MainThreadBus(BusProvider.getInstance());
	private final JsonObject config;
	private final Context context;

	/**
	 * Instantiates a new android device.
	 * 
	 * @param context
	 *            the context
	 */
	public AndroidDevice(Context context) {
		super();
		this.context = context;
		// Snapshot taken at construction. Later changes to IxlazoApp.config are not seen.
		this.config = new JsonObject();
		this.config.addProperty("ixlazoApi",
				IxlazoApp.config.getProperty("ixlazoApi"));
		this.config.addProperty("networkId",
				IxlazoApp.config.getProperty("networkId"));
		// Boolean.valueOf yields false for a missing value or anything but "true", ignoring case.
		this.config.addProperty("debug", Boolean
				.valueOf(IxlazoApp.config.getProperty("debug")));
		this.config.addProperty("loadLocalResources", Boolean
				.valueOf(IxlazoApp.config.getProperty("loadLocalResources")));

		this.config.addProperty("loadLocalStylesheet", Boolean
				.valueOf(IxlazoApp.config.getProperty("loadLocalStylesheet")));
		this.config.addProperty("designMode", Boolean
				.valueOf(IxlazoApp.config.getProperty("designMode")));
		this.config.addProperty("mobilizer", Boolean
				.valueOf(IxlazoApp.config.getProperty("mobilizer")));
	}

	private String getAndroidDeviceId() {
		Log.d(TAG, "getAndroidDeviceId");
		// get Android device id
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Any I/O failure is rethrown unchecked and reaches the JS caller.
		try {
			// if device id is missing or 9774d56d682e549c, use an id
			// generated once and stored in a file
			if (deviceId == null
					|| "9774d56d682e549c".equals(deviceId)) {

				// Stored in the app's private files dir, so the generated id stays the same across
				// runs.
				File out = new File(context.getFilesDir(), DEVICE_ID);
				if (!out.exists()) {
					UUID u = UUID.randomUUID();
					// replace(char, char) puts the same random digit (0-8) in place of every
					// hyphen; then 16 chars are kept. For example, "123e4567-e89b-12d3-..." with
					// digit 3 gives "123e45673e89b312".
					deviceId = u.toString().replace('-',
							String.valueOf(new SecureRandom().nextInt(9))
									.charAt(0)).substring(0, 16);
					writeDeviceIdFile(out, deviceId);
				} else {
					// read the id from files
					deviceId = readDeviceIdFile(out);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return deviceId;
	}

	/**
	 * null for other formats, so getSysInfo leaves the key out.
	 */
	private String getDateFormatPattern(DateFormat dateFormat) {
		if (dateFormat instanceof SimpleDateFormat) {
			SimpleDateFormat sdf = (SimpleDateFormat) dateFormat;
			return sdf.toPattern();
		} else {
			return null;
		}
	}

	private String getMeasurementSystem(Locale locale) {
		// Only country code US, in any case, gives "U.S."; an empty country gives "Metric".
		if ("US".equalsIgnoreCase(locale.getCountry())) {
			return "U.S.";
		} else {
			return "Metric";
		}
	}

	private static String readDeviceIdFile(File out) throws IOException {
		@SuppressWarnings("resource")
		RandomAccessFile f = new RandomAccessFile(out, "r");
		// The whole file is the id. Both write and read use the platform default charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeDeviceIdFile(File out, String deviceId)
			throws IOException {
		FileOutputStream output = new FileOutputStream(out);
		output.write(deviceId.getBytes());
		output.close();
	}

	/**
	 * Provides the app configuration for the web app.
	 * 
	 * @return the configuration as a JSON string
	 */
	@JavascriptInterface
	public String getConfig() {
		return config.toString();
	}

	/**
	 * Provides the path of the configuration file.
	 * 
	 * @return the stored configuration path, or the bundled default
	 */
	@JavascriptInterface
	public String getConfigurationPath() {
		SharedPreferences settings = context.getSharedPreferences(
				"config.properties", Context.MODE_PRIVATE);

		// The bundled default applies until configuration_path is stored.
		return settings
				.getString(
						"configuration_path",
						"content://hr.lanlelin.n195345331.provider/assets/www/resources/configuration.json");
	}

	/**
	 * Provides application with device identifier to be used as a parameter for
	 * OAuth authentication
	 */
	@JavascriptInterface
	public String getDeviceId() {
		// Computed on the first call, then reused by every instance.
		if (sID == null) {
			sID = getAndroidDeviceId();
		}

		return sID;
	}

	/**
	 * Retrieves the system information and passes it to the given JS callback
	 * 
	 * @param callback
	 *            the callback
	 */
	@JavascriptInterface
	public void getSysInfo(String callback) {
		Locale locale = Locale.getDefault();
		String measurementSystem = getMeasurementSystem(locale);
		JSONObject sysInfo = new JSONObject();
		try {
			sysInfo.put("locale", locale.toString());
			sysInfo.put("measurementSystem", measurementSystem);
			String dateFormat = getDateFormatPattern(android.text.format.DateFormat
					.getDateFormat(context));
			if (dateFormat != null) {
				sysInfo.put("dateFormat", dateFormat);
			}
			String timeFormat = getDateFormatPattern(android.text.format.DateFormat
					.getTimeFormat(context));
			if (timeFormat != null) {
				sysInfo.put("timeFormat", timeFormat);
			}
			sysInfo.put("isPositionFixedSupported", true);
			this.bus.post(WebViewLoadEvent.asJsFunction(callback, sysInfo));
		} catch (JSONException e) {
			// On error the JS callback is never invoked.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Records application 'page change' event for Flurry analytics
	 */
	@JavascriptInterface
	public void onPageChange() {
		FlurryAgent.onPageView();
	}
}
