/*
 * Tests EmbedBrowserActivity, the in-app browser the ads open, by launching it with a VIEW intent
 * for a URL and driving its WebView through its clients and listeners. It covers the back, forward
 * and quit toolbar and the progress bar, and how store links and other schemes are handed to
 * outside apps. It also covers plain downloads through DownloadManager, opening the package when
 * its own download completes, and leaving on the back key with no history. The last test loads the
 * local app wall on resume, and only app-wall pages get the SDKJSInterface bridge.
 */
package com.dordavik.android.embedbrowser;

import static com.dordavik.android.ad.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.dordavik.android.ad.AdTestSupport;
import com.dordavik.android.ad.CurtainAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EmbedBrowserActivityTest extends AdTestSupport {

	@Before
	public void setUp() throws Exception {
		// The app details live on a shared instance and would otherwise carry over between tests.
		EmbedBrowserActivity.getInstance().setAppDetails(null);
	}

	private EmbedBrowserActivity open(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClass(AdTestSupport.context(), EmbedBrowserActivity.class);
		// setup takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(EmbedBrowserActivity.class, intent).setup().get();
	}

	private static Bitmap icon(ImageView button) {
		return ((BitmapDrawable) button.getDrawable()).getBitmap();
	}

	@Test
	public void loadsTheUrlWithItsToolbarAndQuits() throws Exception {
		EmbedBrowserActivity browser = open(server.url("/landing.html"));
		ShadowWebView web = shadowOf(browser.getView());
		assertEquals(server.url("/landing.html"), web.getLastLoadedUrl());
		// A plain landing page gets no bridge, while the online wall URL, built from
		// _onLineDirectUrl, gets one.
		assertNull(web.getJavascriptInterface("SDKJSInterface"));
		CurtainAd._onLineDirectUrl = server.url("/appwall/applist.html");
		EmbedBrowserActivity wall = open(CurtainAd._onLineDirectUrl + "?&pub=pub-1");
		assertNotNull(shadowOf(wall.getView()).getJavascriptInterface("SDKJSInterface"));
		// With no history both arrows start disabled, and the back button shows the disabled icon,
		// which differs from the normal one.
		assertFalse(browser.getBackBtn().isEnabled());
		assertFalse(browser.getForwardBtn().isEnabled());
		EmbedBrowserResourceManager icons = EmbedBrowserResourceManager.getManager(browser);
		assertTrue(icon(browser.getBackBtn()).sameAs(icons.getBackDisabledIcon()));
		assertFalse(icons.getBackDisabledIcon().sameAs(icons.getBackNormalIcon()));

		web.pushEntryToHistory(server.url("/ad/banner.html"));
		web.pushEntryToHistory(server.url("/landing.html"));
		// After two history entries and a finished page, back is enabled and shows the normal
		// icon.
		web.getWebViewClient().onPageFinished(browser.getView(), server.url("/landing.html"));
		assertTrue(browser.getBackBtn().isEnabled());
		assertTrue(icon(browser.getBackBtn()).sameAs(icons.getBackNormalIcon()));

		web.getWebChromeClient().onProgressChanged(browser.getView(), 60);
		// Progress from the chrome client is copied to the progress bar.
		assertEquals(60, browser.getProgressBar().getProgress());

		// The view with id 7 ends the browser when clicked.
		browser.findViewById(7).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void playLinksOpenTheMarket() throws Exception {
		EmbedBrowserActivity browser = open(server.url("/landing.html"));
		shadowOf(browser.getView()).getWebViewClient().shouldOverrideUrlLoading(browser.getView(),
				"https://play.google.com/store/apps/details?id=com.example.alpha&referrer=utm_source%3Dad");
		Intent market = shadowOf(browser).getNextStartedActivity();
		assertEquals("market://details?id=com.example.alpha&referrer=utm_source%3Dad", market.getDataString());
		assertTrue(browser.isFinishing());

		String wall = "file://" + AdTestSupport.context().getFilesDir() + "/applist_sdk.html?pub=pub-1";
		EmbedBrowserActivity local = open(wall);
		shadowOf(local.getView()).getWebViewClient().shouldOverrideUrlLoading(local.getView(),
				"http://play.google.com/store/apps/details?id=com.example.beta");
		assertEquals("market://details?id=com.example.beta", shadowOf(local).getNextStartedActivity().getDataString());
		// From the local wall the store link still goes to the market, but the wall stays loaded
		// and the browser stays open.
		assertEquals(wall, shadowOf(local.getView()).getLastLoadedUrl());
		assertFalse(local.isFinishing());

		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		// With the store package installed, a store URL with no details path stays in the WebView.
		shadowOf(browser.getPackageManager()).installPackage(store);
		EmbedBrowserActivity page = open(server.url("/landing.html"));
		shadowOf(page.getView()).getWebViewClient().shouldOverrideUrlLoading(page.getView(), "https://play.google.com/store");
		assertEquals("https://play.google.com/store", shadowOf(page.getView()).getLastLoadedUrl());
		shadowOf(page.getView()).getWebViewClient().shouldOverrideUrlLoading(page.getView(), "tel:5550100");
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals("tel:5550100", dial.getDataString());
		// Other schemes are started as a plain intent, with no package chosen.
		assertNull(dial.getPackage());
	}

	@Test
	public void plainDownloadsGoToTheDownloadManager() throws Exception {
		EmbedBrowserActivity browser = open(server.url("/landing.html"));
		String apk = server.url("/res/tool.apk");
		shadowOf(browser.getView()).getDownloadListener().onDownloadStart(apk, "agent",
				"attachment; filename=tool.apk", "application/vnd.android.package-archive", 100);
		DownloadManager manager = (DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		// The download becomes one DownloadManager request for the same URL.
		assertEquals(Uri.parse(apk), shadowOf(shadowOf(manager).getRequest(0)).getUri());

		// Another download ends first; the package opens when its own does.
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		browser.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(shadowOf(manager).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The same intent is sent again with its id overwritten to 0, the id of the request above;
		// with that request now marked successful, its file is opened with the package MIME type.
		browser.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity returns the oldest start, so an activity started for id 7 would
		// fail this check.
		assertEquals("application/vnd.android.package-archive", shadowOf(browser).getNextStartedActivity().getType());
	}

	@Test
	public void backKeyLeavesAPageWithNoHistory() {
		EmbedBrowserActivity browser = open(server.url("/landing.html"));
		// With no history to go back to, the back key finishes the browser.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void localAppWallLoadsOnResumeWithoutLoadingHint() throws Exception {
		String wall = "file://" + AdTestSupport.context().getFilesDir() + "/applist_sdk.html?pub=pub-1";
		EmbedBrowserActivity browser = open(wall);
		waitFor(() -> wall.equals(shadowOf(browser.getView()).getLastLoadedUrl()));
		// A file URL in the files directory counts as local; it loads on resume, and its loading
		// hint is never attached and stays gone.
		assertTrue(browser.isLocalResource());
		assertEquals(null, browser.getLoadingHint().getParent());
		// The software cache has its map by the time the wall is open.
		assertNotNull(com.iinmobi.adsdk.download.SoftwareCache.getInstance().getmSoftwareInfoMapCache());
		assertEquals(View.GONE, browser.getLoadingHint().getVisibility());
	}
}
