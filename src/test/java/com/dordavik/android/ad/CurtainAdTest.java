/*
 * Drives CurtainAd end to end against the local ad network server. A fixed or floating ball is
 * loaded with the test pub, shown once the connectivity broadcast goes out, and found among the
 * app's window views. The fixed ball fetches the app-wall files into the files directory, shows
 * the new-app counter as a badge and opens the local wall in EmbedBrowserActivity when clicked.
 * The floating ball is dragged and then parks at an edge. Files fetched for one ball are reused by
 * the next, and quickShow opens the online wall directly.
 */
package com.dordavik.android.ad;

import static com.dordavik.android.ad.AdTestSupport.waitFor;
import static com.dordavik.android.ad.AdTestSupport.windowViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.util.CurtainAdPosition;
import com.dordavik.android.ad.util.ui.AppEntryView;
import com.dordavik.android.embedbrowser.EmbedBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CurtainAdTest extends AdTestSupport {
	private static final String[] WALL_FILES = { "manifest.appcache", "applist_sdk.html", "wall.nondata.min.js",
			"appwall.mini.js", "appwall.css" };

	/**
	 * Counts onAdLoaded calls made through showBall; it is an array so the anonymous listener can
	 * change it, and freshAppWallIsNotFetchedAgain resets it between two balls.
	 */
	private final int[] loaded = { 0 };

	private <T extends View> T showBall(CurtainAd ad, Class<T> type) throws Exception {
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				loaded[0]++;
			}
		});
		AdRequest request = new AdRequest();
		request.setPub(AdTestSupport.PUB);
		ad.loadAd(request);
		// Loading starts first and the network is announced after, so receivers the ad registered
		// in loadAd get the sticky broadcast when the main looper runs.
		AdTestSupport.networkUp();
		// Polls the window manager's views while running the main looper, for up to ten seconds.
		waitFor(() -> windowViews().stream().anyMatch(type::isInstance));
		return type.cast(windowViews().stream().filter(type::isInstance).findFirst().get());
	}

	@Test
	public void fixedBallShowsTheNewAppsAndOpensTheLocalAppWall() throws Exception {
		CurtainAd ad = CurtainAd.Factory.createFixedCurtainAd(activity, CurtainAdPosition.RIGHT);
		AppEntryView ball = showBall(ad, AppEntryView.class);
		// Waits until all five wall files are in the activity's files directory before checking
		// the counter and badge.
		waitFor(() -> Arrays.stream(WALL_FILES).allMatch(name -> new File(activity.getFilesDir(), name).exists()));
		assertEquals(3, ball.getCounter());
		AdTestSupport.assertShowsIconAndBadge(ball, 3);
		assertEquals(1, loaded[0]);
		// The wall script is read as UTF-8, so the accented app name must come through the
		// download unchanged.
		assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "appwall.mini.js").toPath()),
				StandardCharsets.UTF_8).contains("Premi\u00e8re app"));

		ball.performClick();
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(EmbedBrowserActivity.class.getName(), browser.getComponent().getClassName());
		// The click opens the downloaded wall page as a file URL carrying the pub, and the counter
		// is cleared.
		assertEquals("file://" + activity.getFilesDir() + "/applist_sdk.html?pub=pub-1", browser.getDataString());
		assertEquals(0, ball.getCounter());

		ad.hide();
		waitFor(() -> !windowViews().contains(ball));
	}

	@Test
	public void floatBallParksAtTheNearerEdgeAfterADrag() throws Exception {
		CurtainAd ad = CurtainAd.Factory.createFloatCurtainAd(activity, CurtainAdPosition.RIGHT);
		PinBallView ball = showBall(ad, PinBallView.class);
		assertEquals(3, ball.getCounter());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
		// The floating ball starts at the right edge: 320 − 60 = 260.
		assertEquals(320 - 60, params.x);

		long now = SystemClock.uptimeMillis();
		ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 90, 200, 0));
		// Moving from (10,10) to (90,200) sets x to 90 − 10 = 80: the ball follows the touch, less
		// the point where it was pressed.
		assertEquals(80, params.x);
		ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 200, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After release, x = 80 is nearer the left edge of the 320-wide screen than the right, so
		// a second of animation parks x at 0, while y stays at 200 − 10 = 190.
		assertEquals(0, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
		assertEquals(190, ((WindowManager.LayoutParams) ball.getLayoutParams()).y);
		// Parked, the ball is no longer pushed to the edge.
		((WindowManager.LayoutParams) ball.getLayoutParams()).x = 100;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(100, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
	}

	@Test
	public void freshAppWallIsNotFetchedAgain() throws Exception {
		CurtainAd first = CurtainAd.Factory.createFixedCurtainAd(activity, CurtainAdPosition.LEFT);
		AppEntryView ball = showBall(first, AppEntryView.class);
		first.hide();
		waitFor(() -> !windowViews().contains(ball));
		// Requests served so far; the second ball must add none, yet still report loaded once.
		int requests = server.requests().size();
		loaded[0] = 0;
		showBall(CurtainAd.Factory.createFixedCurtainAd(activity, CurtainAdPosition.LEFT), AppEntryView.class);
		assertEquals(requests, server.requests().size());
		assertEquals(1, loaded[0]);
	}

	@Test
	public void quickShowOpensTheOnlineAppWall() {
		// Points the online wall at the test server; quickShow appends "?&pub=" and the pub to
		// this URL as given.
		CurtainAd._onLineDirectUrl = server.url("/appwall/applist.html");
		CurtainAd.quickShow(activity, AdTestSupport.PUB);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmbedBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(server.url("/appwall/applist.html?&pub=pub-1"), browser.getDataString());
	}
}
