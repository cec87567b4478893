package com.dordavik.android.ad;

import android.webkit.WebChromeClient;

/**
 * Chrome client of the ad views.
 */
public class AdWebChromeClient extends WebChromeClient {
}
