/*
 * A full-screen variant of the floating ad that reuses its WebView setup and its touch and
 * back-key handling, changing only where the page address and size come from. launchBanner reads
 * the full-screen config key, and the size getters ask mAdSize for the full-screen fit. The
 * inherited getViewWidth and getViewHeight call these getters, so the pixel sizes follow without
 * further overrides. simpleShow puts the ad in a system-alert window over a dimmed full-screen
 * panel, attaching both on the first onAdLoaded and only resizing on later ones. It removes both
 * when the user leaves the app or clicks.
 */
package com.dordavik.android.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.WindowManager;

import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.ad.util.ui.BackgroudPanel;

/**
 * 全屏广告视图
 * 
 */
public class AdFullScreenView extends AdFloatView {
	private static final String LOG_TAG = AdFullScreenView.class.getSimpleName();

	public AdFullScreenView(Activity activity) {
		super(activity);
		deviceDensity = DeviceInfoManager.getTheManager().getDensity(
				getContext());

		UtilTools.debugLog("AdFullScreenView,1,deviceDensity:" + deviceDensity);
	}

	@Override
	public void launchBanner() throws Exception {
		AdSDKConfig sdkConfig = AdSDKConfig.getInstance();
		sdkConfig.setAdMaster(mAdMasterService);

		if (sdkConfig.loadConfig()) {

			String networkUrl = sdkConfig.getConfig(
					AdSDKConfig.ConfigKey.FULL_AD_APP_URI, "");
			// An empty address, including the empty default when the key is missing, throws before
			// anything is loaded.
			if (networkUrl.isEmpty()) {
				throw new Exception(
						"No Configuration for Service Network unavailable...");
			}

			Uri app_url = Uri.parse(networkUrl);

			loadUrl(app_url.toString());
			UtilTools.debugLog("AdMaster app_url:" + app_url.toString());
		} else {
			throw new Exception("No configuration...");
		}
	}

	@Override
	public int getAdWidth() {
		AdSize fitSize = null;
		int adWidth = 0;

		if (mAdSize != null) {

			try {
				// Any failure, including a null mAdSize, yields 0, which the inherited
				// getViewWidth turns into a 0-pixel window width.
				fitSize = mAdSize.findFitSize(getContext(),
						AdSize.FULL_SCREEN_FLAG);
				adWidth = fitSize.getWidth();
			} catch (Exception e) {
			}
		}

		return adWidth;
	}

	@Override
	public int getAdHeight() {
		AdSize fitSize = null;
		int adHeight = 0;

		if (mAdSize != null) {

			try {
				// This falls back to 0 in the same way as the width; at density 2.0, a fit height
				// of 480 gives a 960-pixel window.
				fitSize = mAdSize.findFitSize(getContext(),
						AdSize.FULL_SCREEN_FLAG);
				adHeight = fitSize.getHeight();
			} catch (Exception e) {
			}
		}

		return adHeight;
	}

	public static IAdView simpleShow(Activity activity, String pub) {
		final AdFullScreenView adView;
		AdRequest adRequest;
		
		adView = new AdFullScreenView(activity);
		adRequest = new AdRequest();
		adRequest.setPub(pub);
		
		final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();  
		// The system-alert type puts the ad above application windows, including the panel, which
		// keeps the default application type; adding such a window needs the overlay permission,
		// and a failed add is handled in onAdLoaded's catch.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;      
        params.gravity = Gravity.CENTER;  
        params.format = PixelFormat.RGBA_8888;  
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        		| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;  

        adView.show();
        
    	int windowWidth = DeviceInfoManager.getTheManager().getScreenWidth(activity);
    	int windowHeight = DeviceInfoManager.getTheManager().getScreenHeight(activity);
    	final WindowManager.LayoutParams bgParams = new WindowManager.LayoutParams();  
        bgParams.gravity = Gravity.CENTER;  
        bgParams.format = PixelFormat.RGBA_8888;  
        bgParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        bgParams.width = windowWidth;
        bgParams.height = windowHeight;
        bgParams.alpha = 0.8f;
        
        final BackgroudPanel bgPanel = new BackgroudPanel(activity);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				int adViewWidth = adView.getViewWidth();
                int adViewHeight = adView.getViewHeight();
                
                UtilTools.debugLog("wm adViewWidth:" + adViewWidth);
                UtilTools.debugLog("wm adViewHeight:" + adViewHeight);

                params.width = adViewWidth;
                params.height = adViewHeight;

                try {
                    adView.show();
                    // An ad that already has a parent was attached by an earlier onAdLoaded, so
                    // only its size is updated; otherwise the panel is added first and then the
                    // ad.
                    if (adView.getParent() != null) {
                		UtilTools.debugLog("remove adview from wm");
                		wm.updateViewLayout(adView, params);
                    } else {
                        wm.addView(bgPanel, bgParams);
                        wm.addView(adView, params);
                    }
                    
                    UtilTools.debugLog("open wm view");
				} catch (Exception e) {
					// Without the ad, the panel alone would block the screen.
					if (adView.getParent() == null && bgPanel.getParent() != null) {
						wm.removeViewImmediate(bgPanel);
					}
				}
			}
			
			@Override
			public void onAdLeftApplication() {
				try {
					// Removal failures, such as a view that was never attached, are ignored.
					wm.removeViewImmediate(adView);
					wm.removeViewImmediate(bgPanel);
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onAdClicked(Message msg) {
				try {
					wm.removeViewImmediate(adView);
					wm.removeViewImmediate(bgPanel);
				} catch (Exception e) {
				}
			}
		});
		// The listener is in place before loadAd, so the first load result attaches the windows.
		adView.loadAd(adRequest);

		return adView;
	}

}
