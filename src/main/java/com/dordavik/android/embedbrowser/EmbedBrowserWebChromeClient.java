/*
 * Passes the web view's load progress, 0 to 100, to the progress bar of the EmbedBrowserActivity
 * it was built with, after the base class's handling.
 */
package com.dordavik.android.embedbrowser;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's loading progress on the browser's progress bar.
 */
public class EmbedBrowserWebChromeClient extends WebChromeClient {
	private final EmbedBrowserActivity activity;

	public EmbedBrowserWebChromeClient(EmbedBrowserActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		activity.getProgressBar().setProgress(newProgress);
	}
}
