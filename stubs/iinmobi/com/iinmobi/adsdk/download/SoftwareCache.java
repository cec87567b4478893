/*
 * Stand-in for the outside library com.iinmobi.adsdk: the installed packages by name, read from
 * the package manager of AdSdk.mContext.
 */
package com.iinmobi.adsdk.download;

import android.content.pm.PackageInfo;

import com.iinmobi.adsdk.AdSdk;

import java.util.HashMap;
import java.util.Map;

public class SoftwareCache {
	private static SoftwareCache sInstance;
	private Map<String, SoftwareInfo> mSoftwareInfoMapCache;

	public static synchronized SoftwareCache getInstance() {
		if (sInstance == null) {
			sInstance = new SoftwareCache();
		}
		return sInstance;
	}

	public void startLoadInstalledSoftware() {
		Map<String, SoftwareInfo> installed = new HashMap<String, SoftwareInfo>();
		for (PackageInfo info : AdSdk.mContext.getPackageManager().getInstalledPackages(0)) {
			installed.put(info.packageName, new SoftwareInfo(info.packageName, info.versionName));
		}
		mSoftwareInfoMapCache = installed;
	}

	public Map<String, SoftwareInfo> getmSoftwareInfoMapCache() {
		return mSoftwareInfoMapCache;
	}
}
