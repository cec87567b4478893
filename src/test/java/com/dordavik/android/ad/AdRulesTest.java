/*
 * Checks the rules the ads rest on against the default Robolectric app. It covers how AdSize fits
 * a size into half or all of the screen in portrait and landscape, and when AdMasterService's
 * verify file counts as expired. It also checks that AdSDKConfig loads nothing from a missing or
 * cut-off verify file, and that verify needs a pub the network knows.
 */
package com.dordavik.android.ad;

import static com.dordavik.android.ad.AdTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dordavik.android.ad.exception.AdMasterAuthException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The rules the ads rest on: fitting sizes, the verify file's life and the config read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest extends AdTestSupport {
	private AdMasterService master;

	@Before
	public void setUp() throws Exception {
		master = new AdMasterService(context(), null);
	}

	@Test
	public void sizesFitHalfOrAllOfTheScreenKeepingTheirRatio() {
		AdSize size = AdSize.createAdSize("600x500");
		assertEquals(new AdSize(600, 500), size);
		AdSize half = size.findFitSize(context(), AdSize.HALF_SCREEN_FLAG);
		// The ratio is kept from the width: half of the 320-wide screen is 160, and 160×500/600 =
		// 133.3 drops to 133.
		assertEquals(new AdSize(160, 133), half);
		AdSize tall = new AdSize(100, 400).findFitSize(context(), AdSize.FULL_SCREEN_FLAG);
		// A tall size is held by the height instead: 470, and 470×100/400 = 117.5 drops to 117.
		assertEquals(new AdSize(117, 470), tall);
		assertFalse(AdSize.HALF_SCREEN_FLAG.equals(AdSize.FULL_SCREEN_FLAG));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeFitsTheWideScreen() {
		// In landscape the height of 320 binds: 320×600/500 = 384.
		assertEquals(new AdSize(384, 320), new AdSize(600, 500).findFitSize(context(), AdSize.FULL_SCREEN_FLAG));
	}

	@Test
	public void verifyFileExpires() throws Exception {
		File keyfile = master.checkVerifyFile();
		assertTrue(master.isExpire());
		new FileOutputStream(keyfile).close();
		assertFalse(master.isExpire());
		// A file just written is fresh; backdating it by EXPIRE_TIME minutes and one second more
		// makes it expired again, so EXPIRE_TIME is read in minutes.
		keyfile.setLastModified(System.currentTimeMillis() - AdMasterService.EXPIRE_TIME * 60 * 1000L - 1000);
		assertTrue(master.isExpire());
	}

	@Test
	public void configIsReadOnlyFromAWholeVerifyFile() throws Exception {
		AdSDKConfig config = AdSDKConfig.getInstance();
		config.setAdMaster(master);
		assertFalse(config.loadConfig());
		FileOutputStream out = new FileOutputStream(master.checkVerifyFile());
		out.write("{\"APP_URI\": \"http://".getBytes());
		out.close();
		// A verify file holding cut-off JSON is refused too, and getConfig then falls back to the
		// given default.
		assertFalse(config.loadConfig());
		assertEquals("none", config.getConfig(AdSDKConfig.ConfigKey.APP_URI, "none"));
	}

	@Test
	public void verifyNeedsAPubTheNetworkKnows() throws Exception {
		AdRequest request = new AdRequest();
		MysteriousAd ad = new MysteriousAd(activity);
		ad.loadAd(request);
		AdMasterService unknown = new AdMasterService(context(), ad);
		try {
			// With no pub set on the ad's request, verify throws AdMasterAuthException.
			unknown.verify();
			fail("verified without a pub");
		} catch (AdMasterAuthException expected) {
		}
		request.setPub("pub-unknown");
		unknown.verify();
		AdTestSupport.waitFor(() -> server.requests().contains("GET /verify?pub=pub-unknown"));
		// The wait only proves the request arrived; the pause gives the answer time to be handled
		// before checking that no verify file was written.
		Thread.sleep(200);
		assertFalse(unknown.checkVerifyFile().exists());
	}
}
