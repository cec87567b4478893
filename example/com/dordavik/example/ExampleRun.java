/*
 * Starts a local ad network server for the host's pub and points AdMasterService.VERIFY_URI at its
 * /verify path. It then builds HostActivity under Robolectric and sends a sticky connectivity
 * broadcast so the banner can react to a network. Next it drives the main looper until the
 * banner's web view has loaded an http page. It then plays the page's part through SDKJSInterface
 * (size, load completed, play), lets 200 ms of main-looper time pass, and prints the banner's
 * state and the host's log lines. VERIFY_URI is set before the activity exists because verify
 * reads it whenever it builds the request URL.
 */
package com.dordavik.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import adnetwork.AdNetworkServer;

import com.dordavik.android.ad.AdMasterService;
import com.dordavik.android.ad.JSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Runs HostActivity against the ad-server stand-in and prints what happened. It does only the
 * host's part: Android's connectivity broadcast and the ad page's calls on SDKJSInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void run() throws Exception {
		AdNetworkServer server = AdNetworkServer.start(HostActivity.PUB);
		AdMasterService.VERIFY_URI = server.url("/verify");
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
		// A sticky broadcast is kept after sending, so a receiver that registers for
		// CONNECTIVITY_ACTION later still gets it at registration.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowWebView page = shadowOf(activity.getBanner());
		// Wall-clock deadline of 10 s. The loop skips a null URL and any non-http URL, such as a
		// javascript: call, until a real page has loaded.
		long end = System.currentTimeMillis() + 10000;
		while (page.getLastLoadedUrl() == null || !page.getLastLoadedUrl().startsWith("http")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the banner loaded no page");
			}
			// idle runs the tasks already queued on the paused main looper, and the short sleep
			// gives work on other threads time to finish before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("[example] banner loaded " + page.getLastLoadedUrl());

		// The object registered under this name is what the page's script calls, so calling it
		// here stands in for the page.
		JSInterface js = (JSInterface) page.getJavascriptInterface("SDKJSInterface");
		js.setMaterialSize(320, 50);
		js.adLoadCompleted();
		js.adPlay("0", "1001");
		// Advances the main looper's clock by 200 ms and runs everything that falls due in that
		// time, including delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		System.out.println("[example] banner shown: " + activity.getBanner().isShown() + ", "
				+ activity.getBanner().getViewWidth() + "x" + activity.getBanner().getViewHeight() + " px");

		// ShadowLog records android.util.Log calls, so these are the lines written by
		// HostActivity's listener.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HostActivity.TAG)) {
			System.out.println("[example] host log: " + item.msg);
		}
		server.stop();
	}
}
