package com.dordavik.android.ad;

import static com.dordavik.android.ad.AdTestSupport.waitFor;
import static com.dordavik.android.ad.AdTestSupport.windowViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dordavik.android.ad.util.ui.AppEntryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MysteriousAdTest extends AdTestSupport {

	private void assertOpensTheLocalAppWall() {
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("file://" + activity.getFilesDir() + "/applist_sdk.html?pub=pub-1", browser.getDataString());
	}

	@Test
	public void customViewShowsAfterThePreloadAndOpensTheAppWall() throws Exception {
		View custom = new View(activity);
		custom.setVisibility(View.GONE);
		MysteriousAd.simpleShow(activity, AdTestSupport.PUB, custom);
		AdTestSupport.networkUp();
		waitFor(() -> custom.getVisibility() == View.VISIBLE);
		assertTrue(new File(activity.getFilesDir(), "applist_sdk.html").exists());
		custom.performClick();
		assertOpensTheLocalAppWall();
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
		assertTrue(ad.isLocked);
		ad.show();
		AdTestSupport.waitFor(() -> true);
		assertTrue(windowViews().stream().noneMatch(v -> v instanceof AppEntryView));
	}
}
