/*
 * A half-screen ad shown as a WebView. initAdView makes the page run JavaScript and load without
 * the cache, and it turns each page navigation into an onAdLeftApplication call. launchBanner
 * reads the ad page address from AdSDKConfig and loads it, throwing when the config cannot be
 * loaded or the address is empty. The ad's width and height come from mAdSize's fit for the
 * half-screen flag and are scaled by deviceDensity into pixels. simpleShow builds the view, a
 * dimmed full-screen BackgroudPanel and their window parameters, attaches both once the listener's
 * onAdLoaded runs, and detaches them when the user leaves the app or clicks.
 */
package com.dordavik.android.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.iinmobi.adsdk.utils.StringUtils;
import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.ad.util.ui.BackgroudPanel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 半屏广告视图
 * 
 */
public class AdFloatView extends AdBaseView {
	private static final String LOG_TAG = AdFloatView.class.getSimpleName();

	public AdFloatView(Activity activity) {
		super(activity);
		// The density is read once here and reused by getViewWidth and getViewHeight to turn ad
		// units into pixels.
		deviceDensity = DeviceInfoManager.getTheManager().getDensity(
				getContext());

		UtilTools.debugLog("AdFloatView,1,deviceDensity:" + deviceDensity);
	}

	@Override
	protected void initAdView() {
		super.initAdView();

		// create a WebView client
		AdWebViewClient adClient = new AdWebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				UtilTools.debugLog(LOG_TAG + ":" + url + " has finished.");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The base client still gets the URL, but returning true below keeps the WebView
				// from loading it; the ad only reports that the user is leaving the app, and in
				// simpleShow that removes both windows.
				super.shouldOverrideUrlLoading(view, url);

				mAdListener.onAdLeftApplication();

				return true;
			}
		};

		// 设置WebView属性，能够执行Javascript脚本
		WebSettings settings = getSettings();
		AdWebChromeClient adChromeClient = new AdWebChromeClient();

		setWebViewClient(adClient);
		setWebChromeClient(adChromeClient);

		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setAppCacheEnabled(true);
		// LOAD_NO_CACHE makes each load come from the network rather than from cached content,
		// even though app cache is enabled above.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		// 获取触摸焦点
		setFocusableInTouchMode(true);
		setFocusable(true);
		// Touch focus is requested so that the view can receive key events such as back, which
		// onKeyDown passes to the listener.
		requestFocusFromTouch();

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				UtilTools.debugLog(view, "AdFloatView.setOnClickListener, CLICK!");
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true intercepts every touch before any child view sees it, so the event goes
		// to this view's own onTouchEvent.
		return true;
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public int getAdWidth() {
		// A null mAdSize, or any exception from findFitSize or from a null fit, leaves the width
		// at 0 rather than failing the caller.
		AdSize fitSize = null;
		int adWidth = 0;

		if (mAdSize != null) {

			try {
				fitSize = mAdSize.findFitSize(getContext(),
						AdSize.HALF_SCREEN_FLAG);
				adWidth = fitSize.getWidth();
			} catch (Exception e) {
			}
		}

		return adWidth;
	}

	@Override
	public int getViewWidth() {
		UtilTools.debugLog("getViewWidth,deviceDensity:" + deviceDensity);

		// The cast truncates: an ad width of 320 at density 1.5 gives 480 pixels.
		return (int) (getAdWidth() * deviceDensity);
	}

	@Override
	public int getAdHeight() {
		AdSize fitSize = null;
		int adHeight = 0;

		if (mAdSize != null) {

			try {
				fitSize = mAdSize.findFitSize(getContext(),
						AdSize.HALF_SCREEN_FLAG);
				adHeight = fitSize.getHeight();
			} catch (Exception e) {
			}
		}

		return adHeight;
	}

	@Override
	public int getViewHeight() {
		UtilTools.debugLog("getViewHeight,deviceDensity:" + deviceDensity);

		// With an ad height of 250 and density 0.75 this is 187.5, truncated to 187; a 0 height
		// from getAdHeight stays 0.
		return (int) (getAdHeight() * deviceDensity);
	}

	// 提供一个实现JS与Android交互的接口
	public JSInterface getJsInterface() {
		return mJsInterface;
	}

	private void pressBackBtn() {
		if (mAdListener == null) {
			return;
		}

		try {
			// onBackPressed is looked up by name on AdListener itself, and getDeclaredMethod does
			// not search supertypes, so a missing declaration ends in the printed
			// NoSuchMethodException with no call made.
			Class<?> ListenerClass = AdListener.class;
			Method onBackPressMethod = ListenerClass
					.getDeclaredMethod("onBackPressed");

			// setAccessible lets the call go ahead even if the method is not public; exceptions
			// thrown inside the listener arrive wrapped in InvocationTargetException and are only
			// printed.
			onBackPressMethod.setAccessible(true);

			try {
				onBackPressMethod.invoke(mAdListener); // 调用onBackPressed
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			} 

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void launchBanner() throws Exception {
		AdSDKConfig sdkConfig = AdSDKConfig.getInstance();
		// The ad master service is set on the shared config before loadConfig is called.
		sdkConfig.setAdMaster(mAdMasterService);

		if (sdkConfig.loadConfig()) {

			// The empty default makes a missing key fall into the empty check below and raise an
			// exception instead of loading nothing.
			String networkUrl = sdkConfig.getConfig(
					AdSDKConfig.ConfigKey.FLOAT_AD_APP_URI, "");
			if (StringUtils.isEmpty(networkUrl)) {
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
	
	/**
	 * Forwards the back key to the listener's back handler, and then keeps default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pressBackBtn();
		}

		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * 简单的展示广告
	 */
	public static IAdView simpleShow(Activity activity, String pub) {
		final AdFloatView adView;
		AdRequest adRequest;
		
		adView = new AdFloatView(activity);
		adRequest = new AdRequest();
		adRequest.setPub(pub);
		
		// Both windows are centred, use RGBA_8888, and are marked not focusable and not
		// touch-modal, so they take no key input and touches outside them go to the windows
		// behind.
		final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();  
        params.gravity = Gravity.CENTER;  
        params.format = PixelFormat.RGBA_8888;  
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        		| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;  

        // The view is made visible before it is attached; onAdLoaded calls show again before
        // adding it.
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
        // The panel is sized to the full screen at 80% opacity and sits behind the ad.
        bgParams.alpha = 0.8f;
        
        final BackgroudPanel bgPanel = new BackgroudPanel(activity);

		// The listener is set before loadAd so that onAdLoaded can size and attach the windows
		// once the ad arrives; it captures the final adView, params, bgParams and bgPanel.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				int adViewWidth = adView.getViewWidth();
                int adViewHeight = adView.getViewHeight();
                
                UtilTools.debugLog("wm adViewWidth:" + adViewWidth);
                UtilTools.debugLog("wm adViewHeight:" + adViewHeight);

                // Sizes are in pixels, the ad units scaled by density; a failed size lookup
                // gives 0.
                params.width = adViewWidth;
                params.height = adViewHeight;

                try {
                	if(adView.getParent() != null){
                		UtilTools.debugLog("remove adview from wm");
                		wm.updateViewLayout(adView, params);
                	}

                    adView.show();
                    // The panel is added before the ad so that the ad window stacks above it; any
                    // exception from the window manager is swallowed, and whatever was already
                    // attached stays attached.
                    wm.addView(bgPanel, bgParams);
                    wm.addView(adView, params);
                    
                    UtilTools.debugLog("open wm view");
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onAdLeftApplication() {
				try {
					// The ad window is removed before the panel; if the first removal throws, the
					// second is skipped because both are in the same try.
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
		// The request carries only the publisher id; the returned view stays unattached until
		// onAdLoaded runs.
		adView.loadAd(adRequest);

		return adView;
	}
	
}
