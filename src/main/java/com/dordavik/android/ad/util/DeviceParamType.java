/*
 * Declares string constants whose values equal their own field names.
 */
package com.dordavik.android.ad.util;

public class DeviceParamType {

	/**
	 * The fields are public and static but not final, so any code can reassign them, and a key
	 * matches its name only until such a write.
	 */
	static public String DEVICE_NETWORK_TYPE = "DEVICE_NETWORK_TYPE";
	static public String DEVICE_ANDROID_ID = "DEVICE_ANDROID_ID";
	static public String DEVICE_ORIENTATION = "DEVICE_ORIENTATION";
	static public String DEVICE_IMSI = "DEVICE_IMSI";
	static public String DEVICE_DENSITY = "DEVICE_DENSITY";
	static public String DEVICE_SCREEN_WIDTH = "DEVICE_SCREEN_WIDTH";
	static public String DEVICE_SCREEN_HEIGHT = "DEVICE_SCREEN_HEIGHT";
	static public String LOCATION = "LOCATION";
	static public String LOCATION_TYPE = "LOCATION_TYPE";
	static public String USER_AGENT = "USER_AGENT";
	static public String DEVICE_MAC = "DEVICE_MAC";
	static public String CELL_ID_INFO = "CELL_ID_INFO";
	static public String APN = "APN";
	static public String ANDROID_SDK_VERSION = "ANDROID_SDK_VERSION";
	static public String DEVICE_NETWORK_IP_ADDRESS = "DEVICE_NETWORK_IP_ADDRESS";
	static public String SDK_API_VERSION = "SDK_API_VERSION";
	static public String DEVICE_IMEI = "DEVICE_IMEI";

}
