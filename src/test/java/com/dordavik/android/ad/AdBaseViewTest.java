/*
 * Two Robolectric tests of AdBaseView on AdTestSupport's activity, server and waitFor. The first
 * inflates banner_layout and follows the banner as the network comes up. It checks verification (a
 * verify request for pub-1 and the stored verify file) and the page load. It then plays the page's
 * size and load-complete calls through to the listener, and checks that pause and resume reach the
 * page as stopAd and startAd javascript URLs. The second shows that loading with an empty
 * AdRequest reports PUB_AUTH_FAILURE and sends nothing to the server.
 */
package com.dordavik.android.ad;

import static com.dordavik.android.ad.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.dordavik.android.ad.eventlistener.AdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdBaseViewTest extends AdTestSupport {

	@Test
	public void bannerFromLayoutVerifiesLoadsAndShows() throws Exception {
		// The layout is found by name at runtime; the banner is its first child.
		int layout = activity.getResources().getIdentifier("banner_layout", "layout", activity.getPackageName());
		ViewGroup root = (ViewGroup) activity.getLayoutInflater().inflate(layout, null);
		final AdBaseView banner = (AdBaseView) root.getChildAt(0);
		AdTestSupport.networkUp();
		// One-element array so the anonymous listener can set a flag that the waitFor lambda
		// reads.
		final boolean[] loaded = { false };
		banner.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				loaded[0] = true;
			}
		});
		final ShadowWebView web = shadowOf((android.webkit.WebView) banner);
		// Waits until the banner has loaded the ad page from the server, which comes after
		// verification.
		waitFor(() -> server.url("/ad/banner.html").equals(web.getLastLoadedUrl()));
		assertTrue(server.requests().contains("GET /verify?pub=pub-1"));
		assertTrue(new File(activity.getFilesDir(), AdMasterService.VERIFY_FILE).exists());
		assertEquals(320, banner.getAdWidth());
		assertFalse(banner.getSettings().getAllowFileAccess());

		JSInterface page = (JSInterface) web.getJavascriptInterface("SDKJSInterface");
		page.setMaterialSize(320, 50);
		page.adLoadCompleted();
		waitFor(() -> loaded[0]);
		assertTrue(banner.isLoaded());

		banner.pause();
		waitFor(() -> "javascript:stopAd()".equals(web.getLastLoadedUrl()));
		banner.resume();
		waitFor(() -> "javascript:startAd()".equals(web.getLastLoadedUrl()));
	}

	@Test
	public void bannerWithoutPubFailsAuth() throws Exception {
		// -1 marks "no failure yet", since waitFor stops at any code of 0 or more.
		final int[] error = { -1 };
		AdBaseView banner = new AdBaseView(activity);
		// Resume and pause run before any page exists, so they must not throw on an unloaded
		// banner.
		banner.resume();
		banner.pause();
		banner.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				error[0] = errorCode;
			}
		});
		banner.loadAd(new AdRequest());
		AdTestSupport.networkUp();
		waitFor(() -> error[0] >= 0);
		assertEquals(AdBaseView.PUB_AUTH_FAILURE, error[0]);
		// An empty request list shows the pub check failed before any verify call went out.
		assertTrue(server.requests().isEmpty());
	}
}
