/*
 * Tests MysteriousAd, which preloads the local app wall through AppwallService and opens it from
 * either the host's own view or an app-entry window. A custom view is shown once the preload
 * finishes and is hidden again by hide. A failed first preload is reported as error 0. Once its
 * entry has been clicked, a hidden ad stays locked and show adds no window.
 */
package com.dordavik.android.ad;

import static com.dordavik.android.ad.AdTestSupport.waitFor;
import static com.dordavik.android.ad.AdTestSupport.windowViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildService;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.service.AppwallService;
import com.dordavik.android.ad.util.ui.AppEntryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MysteriousAdTest extends AdTestSupport {

	private void assertOpensTheLocalAppWall() {
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		// Both entry kinds start the browser on the local wall file with the pub in the query.
		assertEquals("file://" + activity.getFilesDir() + "/applist_sdk.html?pub=pub-1", browser.getDataString());
	}

	@Test
	public void customViewShowsAfterThePreloadAndOpensTheAppWall() throws Exception {
		View custom = new View(activity);
		// The view starts hidden, so the wait below proves the ad made it visible.
		custom.setVisibility(View.GONE);
		MysteriousAd ad = MysteriousAd.simpleShow(activity, AdTestSupport.PUB, custom);
		AdTestSupport.networkUp();
		waitFor(() -> custom.getVisibility() == View.VISIBLE);
		assertTrue(new File(activity.getFilesDir(), "applist_sdk.html").exists());
		assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "appwall.mini.js").toPath()),
				StandardCharsets.UTF_8).contains("Premi\u00e8re app"));
		custom.performClick();
		assertOpensTheLocalAppWall();
		ad.hide();
		assertEquals(View.GONE, custom.getVisibility());
	}

	@Test
	public void firstPreloadThatFailsIsReported() throws Exception {
		AppwallService service = buildService(AppwallService.class).create().get();
		AppwallService.AppwallServiceBinder loader = (AppwallService.AppwallServiceBinder) service.onBind(null);
		final int[] failed = { -1 };
		loader.setListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				failed[0] = errorCode;
			}
		});
		loader.preload(server.url("/appwall/missing.html?pub=pub-1"));
		// failed starts at -1, so the wait ends only once onAdFailedToLoad reports code 0.
		waitFor(() -> failed[0] == 0);
	}

	@Test
	public void serviceWindowLocksTheAdOnceClicked() throws Exception {
		MysteriousAd ad = MysteriousAd.simpleShow(activity, AdTestSupport.PUB);
		AdTestSupport.networkUp();
		waitFor(() -> windowViews().stream().anyMatch(v -> v instanceof AppEntryView));
		AppEntryView entry = (AppEntryView) windowViews().stream().filter(v -> v instanceof AppEntryView).findFirst().get();
		AdTestSupport.assertShowsIconAndBadge(entry, 3);
		entry.performClick();
		assertOpensTheLocalAppWall();

		ad.hide();
		waitFor(() -> !windowViews().contains(entry));
		// The click locked the ad, so after hide, show brings no entry back.
		assertTrue(ad.isLocked);
		ad.show();
		// An always-true condition just runs the main looper once, so anything show posted is done
		// before the check.
		AdTestSupport.waitFor(() -> true);
		assertTrue(windowViews().stream().noneMatch(v -> v instanceof AppEntryView));
	}
}
