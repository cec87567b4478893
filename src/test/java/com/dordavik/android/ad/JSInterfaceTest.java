/*
 * Exercises the JSInterface bridge that a banner registers as SDKJSInterface, calling its methods
 * as the banner's page would. setUp loads a banner for the test pub, announces the network and
 * waits until banner.html is loaded, then takes the bridge. Asynchronous answers come back as
 * javascript: URLs loaded into the WebView, so each one is awaited as the WebView's last loaded
 * URL. The tests cover fetching resources, logging impressions and clicks to the server, reading
 * device, view and config values, and handing on icon and app downloads.
 */
package com.dordavik.android.ad;

import static com.dordavik.android.ad.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dordavik.android.ad.util.DatabaseHelper;
import com.dordavik.android.ad.util.DeviceParamType;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.embedbrowser.EmbedBrowserActivity;
import com.iinmobi.adsdk.log.LogStoreManager;

import adnetwork.AdNetworkServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/**
 * The bridge that a banner gives its page as "SDKJSInterface", played as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class JSInterfaceTest extends AdTestSupport {
	private ShadowWebView web;
	private JSInterface page;

	@Before
	public void setUp() throws Exception {
		AdBaseView banner = new AdBaseView(activity);
		activity.setContentView(banner);
		AdRequest request = new AdRequest();
		request.setPub(AdTestSupport.PUB);
		banner.loadAd(request);
		AdTestSupport.networkUp();
		web = shadowOf(banner);
		waitFor(() -> server.url("/ad/banner.html").equals(web.getLastLoadedUrl()));
		page = AdTestSupport.page(banner);
	}

	private void awaitCall(String call) throws Exception {
		// Only the latest loaded URL can be seen, so each answer must be awaited before the next
		// request is made.
		waitFor(() -> call.equals(web.getLastLoadedUrl()));
	}

	@Test
	public void requestAnswersThePageAndKeepsImagesAsDataFiles() throws Exception {
		page.request(1, server.url("/res/1001.png"), "onAd", "BASE64");
		// The callback gets the request id, a status and the payload: a BASE64 image answers with
		// status 1 and its file name, and the data itself is read back as a data URI through
		// getAdFile.
		awaitCall("javascript:onAd(1,1,\"1001.png\")");
		assertTrue(page.getAdFile("1001.png").startsWith("data:image/png;base64,iVBORw0KGgo"));
		int served = server.requests().size();
		page.request(2, server.url("/res/1001.png"), "onAd", "BASE64");
		awaitCall("javascript:onAd(2,1,\"1001.png\")");
		// The second request for the same image is answered with no new request to the server.
		assertEquals(served, server.requests().size());

		page.request(3, server.url("/res/ads.json"), "onAd", "JSON");
		// JSON is answered with status 2 and the body as an escaped JS string, trailing newline
		// included; TEXT is answered with status 1.
		awaitCall("javascript:onAd(3,2,\"[{\\\"campaign_id\\\":1001,\\\"title\\\":\\\"Alpha\\\",\\\"text\\\":\\\"Get Alpha now\\\"}]\\n\")");
		page.request(4, server.url("/res/text.txt"), "onAd", "TEXT");
		awaitCall("javascript:onAd(4,1,\"Hello from the ad network\\n\")");
		page.request(5, server.url("/res/missing.json"), "onAd", "JSON");
		// A missing resource answers with status 0 and an empty single-quoted string.
		awaitCall("javascript:onAd(5,0,'')");

		page.request(6, server.url("/res/banner.png"), "onAd", "BASE64");
		// The file name handed back is the URL's last path segment.
		awaitCall("javascript:onAd(6,1,\"banner.png\")");
		page.request(7, server.url("/res/button.png"), "onAd", "BASE64");
		awaitCall("javascript:onAd(7,1,\"button.png\")");

		AdNetworkServer down = AdNetworkServer.start();
		String unreachable = down.url("/res/text.txt");
		// Stopping a server after taking its URL leaves an address nothing answers on, so this
		// request fails the same way as the missing resource above.
		down.stop();
		page.request(8, unreachable, "onAd", "TEXT");
		awaitCall("javascript:onAd(8,0,'')");
	}

	@Test
	public void impressionsAndClicksAreLoggedSentAndRemoved() throws Exception {
		DatabaseHelper db = DatabaseHelper.getHelper(activity);
		page.adPlay("0", "1001");
		// The impression is stored, posted to the log URL and then removed, so the wait covers
		// both the send and the cleanup.
		waitFor(() -> server.logs().size() == 1 && !db.checkHasTranslog());
		JSONObject sent = new JSONObject(server.logs().get(0));
		// The posted JSON holds the pub under userinfo and the log entries in the content array.
		assertEquals("pub-1", sent.getJSONObject("userinfo").getString("pub"));
		assertEquals("impression", sent.getJSONArray("content").getJSONObject(0).getString("type"));
		assertEquals("1001", sent.getJSONArray("content").getJSONObject(0).getString("campaign_id"));

		page.redirectAD(server.url("/landing.html"), "1001");
		// redirectAD opens the landing URL in EmbedBrowserActivity and logs a click, which is sent
		// the same way as the impression.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmbedBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(server.url("/landing.html"), browser.getDataString());
		waitFor(() -> server.logs().size() == 2 && !db.checkHasTranslog());
		assertTrue(server.logs().get(1).contains("\"type\":\"click\""));
	}

	@Test
	public void pageReadsDeviceViewAndConfig() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// With the permission granted but no device id set, the IMEI query returns this fixed
		// message as it stands.
		assertEquals("no premission get Imei", page.getDeviceParam(DeviceParamType.DEVICE_IMEI));
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
		assertEquals("358240051111110", page.getDeviceParam(DeviceParamType.DEVICE_IMEI));
		// Screen values come from the default test display: 320 by 470 at density 1.0.
		assertEquals("320", page.getDeviceParam(DeviceParamType.DEVICE_SCREEN_WIDTH));
		assertEquals("470", page.getDeviceParam(DeviceParamType.DEVICE_SCREEN_HEIGHT));
		assertEquals("1.0", page.getDeviceParam(DeviceParamType.DEVICE_DENSITY));
		// An unknown parameter comes back as the string "null", not as a Java null.
		assertEquals("null", page.getDeviceParam("NO_SUCH_PARAM"));
		page.setMaterialSize(300, 250);
		assertEquals("{\"width\":300,\"height\":250}", page.getViewSize());
		// Config values are those served by the test server: the log and click URLs, a marquee
		// frequency of 5000, five ads and a ten-minute expiry.
		assertEquals(server.url("/log"), page.getSDKConfig("LOG_SERVICE_URI"));
		assertEquals(server.url("/click"), page.getClickUri());
		assertEquals(5000, page.getMarqueeFrequency());
		assertEquals(5, page.getAdsQuantity());
		assertEquals(10.0, page.getAdExpireMinute(), 0);
		assertEquals("pub-1", page.getPubInfo());
		assertEquals(UtilTools.md5("abc"), page.md5("abc"));
	}

	@Test
	public void iconsAndAppDownloadsAreHandedOn() throws Exception {
		String url = server.url("/res/2001.png");
		File icon = new File(activity.getFilesDir(), UtilTools.md5(url));
		page.downloadImage(url, "icon1", "onIcon");
		// The icon is saved in the files directory under the md5 of its URL, and the page is
		// called back with its id and the file's absolute path.
		awaitCall("javascript:onIcon(\"icon1\",\"" + icon.getAbsolutePath() + "\")");
		assertTrue(icon.length() > 0);

		page.clickToDownload(server.url("/res/alpha.apk"), url, "Alpha", 2001, "com.example.alpha", "pub-1");
		String actions = new String(Files.readAllBytes(new File(activity.getFilesDir(), LogStoreManager.LOG_FILE).toPath()));
		// A click-to-download records a btn_click action, tab-separated, in the log file.
		assertTrue(actions.contains("\tbtn_click\t"));
	}
}
