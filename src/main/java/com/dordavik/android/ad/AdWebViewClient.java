package com.dordavik.android.ad;

import android.webkit.WebViewClient;

/**
 * Web view client of the ad views.
 */
public class AdWebViewClient extends WebViewClient {
}
