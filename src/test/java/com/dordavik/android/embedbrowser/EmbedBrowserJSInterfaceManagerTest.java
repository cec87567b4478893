package com.dordavik.android.embedbrowser;

import static com.dordavik.android.ad.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import adnetwork.AdNetworkServer;

import com.dordavik.android.ad.AdTestSupport;
import com.dordavik.android.ad.util.DeviceParamType;
import com.iinmobi.adsdk.log.LogStoreManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

/**
 * The local app wall's bridge, played as its page would, and the app downloads behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbedBrowserJSInterfaceManagerTest extends AdTestSupport {
	private static final String ALPHA = "com.example.alpha";
	private EmbedBrowserActivity browser;
	private ShadowWebView web;
	private EmbedBrowserJSInterfaceManager page;

	@Before
	public void setUp() throws Exception {
		EmbedBrowserActivity.getInstance().setAppDetails(null);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://"
				+ AdTestSupport.context().getFilesDir() + "/applist_sdk.html?pub=pub-1"));
		intent.setClass(AdTestSupport.context(), EmbedBrowserActivity.class);
		browser = Robolectric.buildActivity(EmbedBrowserActivity.class, intent).setup().get();
		web = shadowOf(browser.getView());
		page = (EmbedBrowserJSInterfaceManager) web.getJavascriptInterface("SDKJSInterface");
	}

	private void awaitCall(String prefix) throws Exception {
		waitFor(() -> web.getLastLoadedUrl().startsWith(prefix));
	}

	@Test
	public void clickedAppIsDownloadedReportedAndInstalled() throws Exception {
		String apk = server.url("/res/alpha.apk");
		page.clickToDownload("{\"click_url\":\"" + apk + "\",\"icon\":\"" + server.url("/res/2001.png")
				+ "\",\"app_name\":\"Alpha\",\"campaign_id\":2001,\"package\":\"" + ALPHA + "\"}", "pub-1");
		web.getDownloadListener().onDownloadStart(apk, "agent", "", "application/vnd.android.package-archive", 0);
		assertEquals(0, page.checkPackageState(ALPHA));
		awaitCall("javascript:downloadStateUpdate(\"com.example.alpha\",\"1\"");

		page.operateDownloading(ALPHA);
		Thread.sleep(AdNetworkServer.APK_DELAY_MS + 300);
		assertEquals(0, page.checkPackageState(ALPHA));
		awaitCall("javascript:downloadStateUpdate(\"com.example.alpha\",\"2\"");
		page.operateDownloading(ALPHA);
		waitFor(() -> page.checkPackageState(ALPHA) == 1);
		awaitCall("javascript:downloadStateUpdate(\"com.example.alpha\",\"3\"");
		assertEquals(3, page.checkPackageState("com.example.unknown"));

		browser.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + ALPHA)));
		awaitCall("javascript:downloaded(\"com.example.alpha\")");

		page.installApplication(ALPHA);
		Intent installer = shadowOf(browser.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(new File(browser.getFilesDir(), ALPHA + ".apk").length(), new File(installer.getData().getPath()).length());
		String actions = new String(Files.readAllBytes(new File(browser.getFilesDir(), LogStoreManager.LOG_FILE).toPath()));
		assertTrue(actions.contains("\tbtn_click\t") && actions.contains("\tbtn_install\t"));
	}

	@Test
	public void installedPackagesDeviceParamsAndExit() {
		assertEquals(2, page.checkPackageState(browser.getPackageName()));
		assertEquals("320", page.getDeviceParam(DeviceParamType.DEVICE_SCREEN_WIDTH));
		assertEquals("470", page.getDeviceParam(DeviceParamType.DEVICE_SCREEN_HEIGHT));
		page.exitActivity();
		assertTrue(browser.isFinishing());
	}
}
