/*
 * Creates a bottom banner for PUB in onCreate and wraps the listener the banner came with. Each
 * load success or failure is logged under TAG and then passed to that original listener, while
 * play and click events are only logged. AdSdk.mContext is set before the banner is built.
 */
package com.dordavik.example;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;

import com.dordavik.android.ad.AdBaseView;
import com.dordavik.android.ad.eventlistener.AdListener;
import com.iinmobi.adsdk.AdSdk;

/**
 * A host app's Activity: shows a banner at the bottom and logs its callbacks.
 */
public class HostActivity extends Activity {
	public static final String TAG = "HostActivity";
	/**
	 * Publisher id given to the banner; ExampleRun also hands it to the server it starts.
	 */
	public static String PUB = "pub-example";
	private AdBaseView banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdSdk.mContext = getApplicationContext();
		banner = (AdBaseView) AdBaseView.simpleShow(this, PUB, Gravity.BOTTOM, new Point(0, 0));
		// Keeps the listener simpleShow installed, so the wrapper below still triggers whatever it
		// does on load and failure.
		final AdListener shows = banner.getAdListener();
		banner.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.i(TAG, "onAdLoaded");
				shows.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.i(TAG, "onAdFailedToLoad " + errorCode);
				shows.onAdFailedToLoad(errorCode);
			}

			// Not forwarded: the original listener never sees play or click events, only msg.obj
			// is logged.
			@Override
			public void onAdPlay(Message msg) {
				Log.i(TAG, "onAdPlay " + msg.obj);
			}

			@Override
			public void onAdClicked(Message msg) {
				Log.i(TAG, "onAdClicked " + msg.obj);
			}
		});
	}

	public AdBaseView getBanner() {
		return banner;
	}
}
