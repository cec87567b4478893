/*
 * Holds five public static string values, not declared final, each equal to its own field name.
 */
package com.dordavik.android.ad.util;

public final class BroadcastConstants {
	public static  String ADMASTER_CONFIG_LOADED = "ADMASTER_CONFIG_LOADED";
	public static  String APPWALL_PRELOADED = "APPWALL_PRELOADED";
	public static  String FULL_INTERSTITIAL_LOADED = "FULL_INTERSTITIAL_LOADED";
	public static  String HALF_INTERSTITIAL_LOADED = "HALF_INTERSTITIAL_LOADED";
	public static  String BANNER_LOADED = "BANNER_LOADED";
}
