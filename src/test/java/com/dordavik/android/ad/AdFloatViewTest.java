/*
 * Shows the half-screen and full-screen floating ads for AdTestSupport.PUB and runs each through
 * one shared check. Each ad must load its page from the server and appear in the window list
 * directly above a BackgroudPanel. Both the ad and its window layout params must have the expected
 * pixel size. After the page reports a redirect, the ad and the panel must both leave the window
 * list.
 */
package com.dordavik.android.ad;

import static com.dordavik.android.ad.AdTestSupport.page;
import static com.dordavik.android.ad.AdTestSupport.waitFor;
import static com.dordavik.android.ad.AdTestSupport.windowViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import com.dordavik.android.ad.util.ui.BackgroudPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The half-screen and full-screen floating ads, on a 320x470 dp screen at density 2 (640x940 px).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdFloatViewTest extends AdTestSupport {

	private void showsFittedAndClosesOnClick(AdFloatView ad, String path, int width, int height) throws Exception {
		AdTestSupport.networkUp();
		waitFor(() -> server.url(path).equals(shadowOf(ad).getLastLoadedUrl()));
		// Fitting 600x500, ratio kept: half of the 320x470 dp screen (160x235) gives scale
		// 160/600, so 160x133 dp or 320x266 px; the whole screen gives scale 320/600, so 320x267
		// dp or 640x534 px.
		page(ad).setMaterialSize(600, 500);
		page(ad).adLoadCompleted();
		waitFor(() -> windowViews().contains(ad));
		// The panel must sit just before the ad in the window list, so it is drawn beneath it.
		View panel = windowViews().get(windowViews().indexOf(ad) - 1);
		assertTrue(panel instanceof BackgroudPanel);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) ad.getLayoutParams();
		assertEquals(width, ad.getViewWidth());
		assertEquals(height, ad.getViewHeight());
		assertEquals(width, params.width);
		assertEquals(height, params.height);

		// A redirect from the page must close the ad and remove its panel as well.
		page(ad).redirectAD(server.url("/landing.html"));
		waitFor(() -> !windowViews().contains(ad));
		assertFalse(windowViews().contains(panel));
	}

	@Test
	public void halfScreenAdFitsHalfTheScreen() throws Exception {
		AdFloatView ad = (AdFloatView) AdFloatView.simpleShow(activity, AdTestSupport.PUB);
		showsFittedAndClosesOnClick(ad, "/ad/float.html", 320, 266);
	}

	@Test
	public void fullScreenAdFitsTheScreen() throws Exception {
		AdFullScreenView ad = (AdFullScreenView) AdFullScreenView.simpleShow(activity, AdTestSupport.PUB);
		showsFittedAndClosesOnClick(ad, "/ad/full.html", 640, 534);
	}
}
