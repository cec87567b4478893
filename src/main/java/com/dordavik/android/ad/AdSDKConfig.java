/*
 * Keeps the SDK's config as one JSON object in a single shared instance. The instance is created
 * on the first getInstance and given an AdMasterService by setAdMaster. Only after that can
 * loadConfig read the service's verify file and replace the JSON. Until a load succeeds the object
 * stays empty, so every getConfig returns its default. ConfigKey names the keys callers pass to
 * getConfig.
 */
package com.dordavik.android.ad;

import com.dordavik.android.ad.util.UtilTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config that the network returned for the publisher, read from the verify file.
 */
public class AdSDKConfig {
	private static final String LOG_TAG = AdSDKConfig.class.getSimpleName();
	public static String SDK_VERSION = "3.3.3";
	/**
	 * Created on first use inside the synchronized getInstance, so concurrent first calls still
	 * get one instance.
	 */
	private static AdSDKConfig sInstance;

	private AdMasterService mAdMaster;
	/**
	 * Starts empty rather than null, so lookups before a successful load fall back to their
	 * defaults.
	 */
	private JSONObject mConfig = new JSONObject();

	/**
	 * The keys of the config.
	 */
	public static class ConfigKey {
		public static String APP_URI = "APP_URI";
		public static String FLOAT_AD_APP_URI = "FLOAT_AD_APP_URI";
		public static String FULL_AD_APP_URI = "FULL_AD_APP_URI";
		public static String APP_WALL_URI = "APP_WALL_URI";
		public static String APP_WALL_DATA_URI = "APP_WALL_DATA_URI";
		public static String APP_WALL_JS_URI = "APP_WALL_JS_URI";
		public static String APP_WALL_CSS_URI = "APP_WALL_CSS_URI";
		public static String APP_MANIFEST_CACHE = "APP_MANIFEST_CACHE";
		public static String LOG_SERVICE_URI = "LOG_SERVICE_URI";
		public static String SLOT_URI = "SLOT_URI";
		public static String CLICK_URI = "CLICK_URI";
		public static String REMOTE_IP = "REMOTE_IP";
		public static String REFRESH_FREQUENCY_LIMIT = "REFRESH_FREQUENCY_LIMIT";
		public static String EXPIRE_MIN = "EXPIRE_MIN";
		public static String ADS_QUANTITY = "ADS_QUANTITY";
	}

	public static synchronized AdSDKConfig getInstance() {
		if (sInstance == null) {
			sInstance = new AdSDKConfig();
		}
		return sInstance;
	}

	public void setAdMaster(AdMasterService adMaster) {
		mAdMaster = adMaster;
	}

	/**
	 * Reads the verify file; false when it is missing or unreadable.
	 */
	public boolean loadConfig() {
		// Without an AdMasterService there is no verify file location to read.
		if (mAdMaster == null) {
			return false;
		}
		File keyfile = mAdMaster.checkVerifyFile();
		try {
			FileInputStream in = new FileInputStream(keyfile);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int hasRead;
			// read returns -1 at end of file, which ends the loop; each pass copies up to 1024
			// bytes.
			while ((hasRead = in.read(buff)) > 0) {
				data.write(buff, 0, hasRead);
			}
			in.close();
			// The whole file is parsed as one UTF-8 JSON object; if reading or parsing fails,
			// mConfig keeps its earlier content and false is returned.
			mConfig = new JSONObject(data.toString("UTF-8"));
			return true;
		} catch (IOException e) {
			UtilTools.debugLog(LOG_TAG, e.toString());
		} catch (JSONException e) {
			UtilTools.debugLog(LOG_TAG, e.toString());
		}
		return false;
	}

	public String getConfig(String key, String defaultValue) {
		// optString gives defaultValue when the key is absent or null; a present value of another
		// JSON type comes back in its string form.
		return mConfig.optString(key, defaultValue);
	}

	public String getSDKVersion() {
		return SDK_VERSION;
	}
}
