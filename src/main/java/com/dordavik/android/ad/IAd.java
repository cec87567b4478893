package com.dordavik.android.ad;

import com.dordavik.android.ad.eventlistener.AdListener;

/**
 * An ad that checks its publisher, loads and shows itself.
 */
public interface IAd {
	public void loadAd(AdRequest adRequest);

	public boolean isNetworkAvailable();

	public AdRequest getAdRequest();

	public void SendMessage(int msg);

	public void SendMessageWithObj(int msg, Object paramObj);

	public void show();

	public void hide();

	public void setAdListener(AdListener adListener);

	public void launchBanner() throws Exception;
}
