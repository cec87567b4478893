/*
 * Stand-in for the outside library com.iinmobi.adsdk: an installed package.
 */
package com.iinmobi.adsdk.download;

public class SoftwareInfo {
	public final String packageName;
	public final String versionName;

	public SoftwareInfo(String packageName, String versionName) {
		this.packageName = packageName;
		this.versionName = versionName;
	}
}
