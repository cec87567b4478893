/*
 * Tests the interstitial float ad, shown in a dialog, and the service that puts that dialog up.
 * The first test plays the ad page through its JS bridge to report a 600×500 material. It then
 * checks that the dialog takes the fitted size, and that the quit button, found by a depth-first
 * search of the dialog's views, closes it and calls onAdClosed.
 */
package com.dordavik.android.ad;

import static com.dordavik.android.ad.AdTestSupport.page;
import static com.dordavik.android.ad.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.service.InterstitialAdService;
import com.dordavik.android.ad.util.ui.QuitButtomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends AdTestSupport {

	/**
	 * Searches depth-first with children in order, and returns the first QuitButtomView it meets,
	 * or null when the tree has none.
	 */
	private static QuitButtomView findQuit(View view) {
		if (view instanceof QuitButtomView) {
			return (QuitButtomView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				QuitButtomView quit = findQuit(((ViewGroup) view).getChildAt(i));
				if (quit != null) {
					return quit;
				}
			}
		}
		return null;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void showsAtTheAdSizeAndQuitClosesIt() throws Exception {
		InterstitialAd interstitial = InterstitialAd.simpleShow(activity, AdTestSupport.PUB, AdSize.HALF_SCREEN_FLAG);
		final AdFloatView ad = interstitial.getAdView();
		// Keeps the listener simpleShow set, so onAdLoaded is still passed on to it while
		// onAdClosed is caught here.
		final AdListener shows = ad.getAdListener();
		final boolean[] closed = { false };
		ad.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				shows.onAdLoaded();
			}

			@Override
			public void onAdClosed() {
				closed[0] = true;
			}
		});
		AdTestSupport.networkUp();
		waitFor(() -> server.url("/ad/float.html").equals(shadowOf(ad).getLastLoadedUrl()));
		// Plays the page's part: it reports the material size, then that loading is done.
		page(ad).setMaterialSize(600, 500);
		page(ad).adLoadCompleted();
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(320, ad.getViewWidth());
		// At xhdpi the half-screen width is 320; the height keeps the 600:500 ratio, so
		// 320×500/600 = 266.7 drops to 266.
		assertEquals(266, ad.getViewHeight());
		assertEquals(320, dialog.getWindow().getAttributes().width);
		assertEquals(266, dialog.getWindow().getAttributes().height);

		findQuit(dialog.getWindow().getDecorView()).performClick();
		waitFor(() -> closed[0]);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void serviceShowsItsDialogOnceGivenTheActivity() {
		InterstitialAdService service = Robolectric.buildService(InterstitialAdService.class).create().get();
		((InterstitialAdService.InterstitialAdServiceBinder) service.onBind(null)).setMainActivity(activity);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
