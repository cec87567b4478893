package com.dordavik.android.ad;

/**
 * An ad shown in a web view; the page reaches it through {@link JSInterface}.
 */
public interface IAdView {
	public void SendMessage(int msg);

	public void SendMessageWithObj(int msg, Object paramObj);

	public AdRequest getAdRequest();

	public boolean isNetworkAvailable();

	public String getUA();

	public float getDensity();

	public int getAdWidth();

	public int getAdHeight();

	public void setMaterialSize(int width, int height);

	public void show();

	public void hide();

	public void pause();

	public void resume();
}
