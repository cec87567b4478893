package com.dordavik.android.ad.eventlistener;

import android.os.Message;

/**
 * Callbacks of an ad; a host overrides those it needs.
 */
public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdClicked(Message msg) {
	}

	public void onAdPlay(Message msg) {
	}

	public void onAdLeftApplication() {
	}

	public void onBackPressed() {
	}

	public void onAppwallLoaded(int counter) {
	}
}
