/*
 * Checks the helpers under the ad bridge in a bare Robolectric app, with no ad server running. It
 * covers DatabaseHelper's transaction log, queried and removed up to a timestamp, and UtilTools'
 * query-string parsing and md5. It also checks that HttpPostHelper reports a failed post through
 * its callback, and how DeviceInfoManager classes network types. The helpers are taken from their
 * static getters.
 */
package com.dordavik.android.ad.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import adnetwork.AdNetworkServer;

import com.dordavik.android.ad.AdTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The rules under the ad pages' bridge: the log window, query strings, md5 and network types.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void logsAreQueriedAndRemovedUpToTheirStamp() throws Exception {
		DatabaseHelper db = DatabaseHelper.getHelper(context);
		assertFalse(db.checkHasTranslog());
		db.impressionLog("1001", context);
		// The sleeps put the stamp strictly between the times of the two logs.
		Thread.sleep(5);
		long stamp = UtilTools.getTimestamp();
		Thread.sleep(5);
		db.clickLog("1002");

		JSONArray sent = db.queryLog(stamp);
		// queryLog(stamp) returns only the entries logged before the stamp: the impression, not
		// the click.
		assertEquals(1, sent.length());
		assertEquals("impression", sent.getJSONObject(0).getString("type"));
		assertEquals(2, db.queryLog(UtilTools.getTimestamp()).length());
		// removeLog drops the same entries and leaves the click, which a query with the current
		// time still finds.
		db.removeLog(stamp);
		assertTrue(db.checkHasTranslog());
		assertEquals("1002", db.queryLog(UtilTools.getTimestamp()).getJSONObject(0).getString("campaign_id"));
		db.removeLog(UtilTools.getTimestamp());
		assertFalse(db.checkHasTranslog());
	}

	@Test
	public void queryStringsAndDigests() {
		Map<String, String> query = UtilTools.getQueryMap("id=com.example.alpha&referrer=ad");
		assertEquals("com.example.alpha", query.get("id"));
		assertEquals("ad", query.get("referrer"));
		// A key with no '=' maps to an empty string, not to null.
		assertEquals("", UtilTools.getQueryMap("id=com.example.alpha&hl").get("hl"));
		// Digests come back as 32 lowercase hex digits.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", UtilTools.md5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", UtilTools.md5(""));
	}

	@Test
	public void failedPostTellsItsCaller() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		AdNetworkServer down = AdNetworkServer.start();
		String unreachable = down.url("/log");
		// Nothing listens at the stopped server's URL, so the post cannot connect.
		down.stop();
		final int[] failed = { 0 };
		new HttpPostHelper(context).requestByPost(unreachable, new HttpRequestCallback() {
			@Override
			public void onRequestReceived(ByteBuffer data, HttpURLConnection connection) {
			}

			@Override
			public void onRequestFailed(int errorType) {
				failed[0] = errorType;
			}
		}, new JSONObject());
		// The failure reaches onRequestFailed with error type -1; failed starts at 0, so the wait
		// ends only on that call.
		AdTestSupport.waitFor(() -> failed[0] == -1);
	}

	@Test
	public void networkTypesAreClassed() {
		DeviceInfoManager device = DeviceInfoManager.getTheManager();
		assertEquals("2G", device.getNetworkClass(TelephonyManager.NETWORK_TYPE_EDGE));
		assertEquals("3G", device.getNetworkClass(TelephonyManager.NETWORK_TYPE_HSPAP));
		assertEquals("4G", device.getNetworkClass(TelephonyManager.NETWORK_TYPE_LTE));
		// A type outside the 2G, 3G and 4G groups, such as NR, is classed as unknown.
		assertEquals("unknown", device.getNetworkClass(TelephonyManager.NETWORK_TYPE_NR));

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		// With a mobile network the class comes from its subtype, so LTE gives 4G.
		assertEquals("4G", device.getNetWorkType(context));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("wifi", device.getNetWorkType(context));
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the type is unknown.
		assertEquals("unknown", device.getNetWorkType(context));
	}
}
