/*
 * Stand-in for the outside library com.iinmobi.adsdk (not to be had): the library's entry point,
 * with only the members that this SDK uses. The host app sets mContext.
 */
package com.iinmobi.adsdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.iinmobi.adsdk.domain.AppDetails;
import com.iinmobi.adsdk.ui.AppEntranceView;

public class AdSdk {
	private static AdSdk sInstance;
	public static Context mContext;
	/** The app the host is showing in its own entrance, if any. */
	public static AppDetails appDetails;
	public AppEntranceView mAppEntranceView;

	public static synchronized AdSdk getInstance() {
		if (sInstance == null) {
			sInstance = new AdSdk();
		}
		return sInstance;
	}

	/** 1 when Google Play is installed, else 0. */
	public static int getGp() {
		if (mContext == null) {
			return 0;
		}
		try {
			mContext.getPackageManager().getPackageInfo("com.android.vending", 0);
			return 1;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
