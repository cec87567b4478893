package com.dordavik.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dordavik.android.ad.util.ui.AppEntryView;
import com.dordavik.android.ad.util.ui.PinBadgeView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import adnetwork.AdNetworkServer;

import com.iinmobi.adsdk.AdSdk;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: the ad-server stand-in, a host Activity, the host's part and waiting for
 * the SDK's threads.
 */
public abstract class AdTestSupport {
	public static final String PUB = "pub-1";
	protected AdNetworkServer server;
	protected Activity activity;

	/** Starts the stand-in and points the SDK at it, in a fresh app. */
	@Before
	public void startServer() throws Exception {
		server = AdNetworkServer.start(PUB);
		AdMasterService.VERIFY_URI = server.url("/verify");
		AppEntryView.ICON_RESOURCE = server.url("/res/appentry.png");
		// The singletons would keep the previous test's app.
		for (String[] field : new String[][] { { "com.dordavik.android.ad.util.DatabaseHelper", "sHelper" },
				{ "com.dordavik.android.ad.util.HttpPostHelper", "postHelper" },
				{ "com.dordavik.android.ad.AdSDKConfig", "sInstance" },
				{ "com.dordavik.android.ad.util.DeviceInfoManager", "dev_info_manager" },
				{ "com.iinmobi.adsdk.download.Downloader", "sDownloader" },
				{ "com.iinmobi.adsdk.ui.DownloadNotification", "sInstance" } }) {
			java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		AdSdk.mContext = context();
		// Granted at install, as Android does with normal permissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
		// Bound services are created and handed their binder, as Android does.
		System.setProperty("robolectric.bindRealServices", "true");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * What Android does when the network is up: the sticky connectivity broadcast, which reaches
	 * the receivers already registered when the main looper runs, and later ones at once.
	 */
	public static void networkUp() {
		context().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The views in the app's windows: the activity's, overlays, panels and popups. */
	public static List<View> windowViews() {
		WindowManager wm = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/** The JS bridge that an ad view gives its page. */
	public static JSInterface page(AdBaseView view) {
		return (JSInterface) shadowOf(view).getJavascriptInterface("SDKJSInterface");
	}

	/** Waits for the app-wall entry to show its fetched icon and the badge with the new-app counter. */
	public static void assertShowsIconAndBadge(AppEntryView entry, int counter) throws Exception {
		waitFor(() -> entry.getChildCount() == 2);
		assertNotNull(((ImageView) entry.getChildAt(0)).getDrawable());
		PinBadgeView badge = (PinBadgeView) entry.getChildAt(1);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(String.valueOf(counter), badge.getText().toString());
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
