package com.dordavik.android.ad.util;

import android.content.Context;

/**
 * Logs the steps of an ad with the milliseconds since the step before.
 */
public class BanchmarkLogger {
	public static Context mContext;
	private static long sLastTime = 0;

	public static synchronized void i(String title, Object msg) {
		long now = System.currentTimeMillis();
		long elapsed = sLastTime == 0 ? 0 : now - sLastTime;
		sLastTime = now;
		UtilTools.debugLog("BENCHMARK", title + ": " + msg + " (+" + elapsed + " ms)");
	}
}
