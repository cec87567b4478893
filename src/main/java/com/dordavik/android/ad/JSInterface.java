/*
 * Connects JavaScript in an ad web view to native Android features. Page scripts call the
 * @JavascriptInterface methods to report ad lifecycle events, fetch resources, read configuration
 * and device parameters, and open click targets. Most replies go back asynchronously as
 * "javascript:" strings built here and passed to the ad view through SendMessageWithObj with
 * JS_CALL_FUNC. Image replies are instead loaded on the web view's own thread. Impression and
 * click events go into the shared DatabaseHelper, after which checkLog may upload pending logs.
 * interstitialClose only has an effect after setInterstitialAd has supplied an ad.
 */
package com.dordavik.android.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.iinmobi.adsdk.AdSdk;
import com.iinmobi.adsdk.domain.AppDetails;
import com.iinmobi.adsdk.log.LogStoreManager;
import com.iinmobi.adsdk.utils.AndroidUtils;
import com.dordavik.android.ad.AdSDKConfig.ConfigKey;
import com.dordavik.android.ad.util.DatabaseHelper;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.DeviceParamType;
import com.dordavik.android.ad.util.DownloadImageTask;
import com.dordavik.android.ad.util.HttpRequestCallback;
import com.dordavik.android.ad.util.HttpRequestHelper;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.embedbrowser.EmbedBrowserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {
	
	private static final String LOG_TAG = JSInterface.class.getSimpleName();
	public Activity mActivity;
	public Context mContext;
	/**
	 * Receives every lifecycle and callback message. callbackImage also casts it to WebView, so
	 * the view passed to the constructor must be one.
	 */
	private IAdView mAdView;
	private final PackageManager mManager;
	/**
	 * Overwritten by each manifest meta-data getter below; it holds no state between calls.
	 */
	private ApplicationInfo info;
	private final HttpRequestHelper httpHelper;
	/**
	 * Stays null until setInterstitialAd is called, and interstitialClose checks for that.
	 */
	private InterstitialAd _mInterstitialAd;
	private DatabaseHelper _sqldb;
	
	@SuppressLint("NewApi")
	public JSInterface(Activity activity, AdBaseView webView) {
		mActivity = activity;
		mContext = mActivity;
		mAdView = webView;
		mManager = mContext.getPackageManager();
		httpHelper = new HttpRequestHelper(mContext);
		httpHelper.setUA(webView.getUA());
		_sqldb = DatabaseHelper.getHelper(mContext);
		
	}
	
	@SuppressLint("NewApi")
	public void setInterstitialAd(InterstitialAd ad) {
		_mInterstitialAd = ad;
	}
	
	@SuppressLint("NewApi")
	public InterstitialAd getInterstitialAd() {
		return _mInterstitialAd;
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void showAD() {
		UtilTools.debugLog("AD_JS_CALL", "start show ad.");
		mAdView.SendMessage(AdBaseView.AD_SHOW_BANNER);
	}

	@SuppressLint("NewApi")
	@JavascriptInterface
	public void adLoadCompleted() {
		UtilTools.debugLog("AD_JS_CALL", "completed load ad.");
		mAdView.SendMessage(AdBaseView.AD_LOADED);
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void adPlay(String adIndex) {
		UtilTools.debugLog("AD_JS_CALL", "start play ad.");
		UtilTools.benchmark(mContext, "Ad Exposed", "Ad Index:" + adIndex);
		mAdView.SendMessageWithObj(AdBaseView.AD_ON_PLAY,  adIndex);
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void adPlay(String adIndex, String campaignId) {
		UtilTools.debugLog("AD_JS_CALL", "start play ad.");
		UtilTools.benchmark(mContext, "Ad Exposed", "Ad Index:" + adIndex + " campainId:" + campaignId);
		appPlay(campaignId);
		mAdView.SendMessageWithObj(AdBaseView.AD_ON_PLAY,  adIndex);
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void appPlay(String campaignId) {
		_sqldb.impressionLog(campaignId, mContext);
		checkLog();
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void log(String log, char level) {
		switch (level) {
		case 'D':
			UtilTools.debugLog("AD_WEBVIEW_JS", log);
			break;
		case 'E':
			UtilTools.errorLog("AD_WEBVIEW_JS", log);
			break;
		case 'I':
			UtilTools.infoLog("AD_WEBVIEW_JS", log);
			break;
		default:
			UtilTools.debugLog("AD_WEBVIEW_JS", log);
			break;
		}
	}
	
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void request(int tag, String url, String callback, String encodetype) {
		UtilTools.debugLog("request ctag:", Integer.toString(tag));
		UtilTools.debugLog("url:" , url);
		
		// check cache exist or not.
		String adCacheFile;
		// Only the first match is used. Matching is case-sensitive, so ".PNG" is not treated as
		// cacheable.
		Pattern re = Pattern.compile("(([\\w-]*)\\.(jpg|jpeg|png|gif))");
		Matcher m = re.matcher(url);
		if (m.find()){
			adCacheFile = m.group(1);
			File adFile = new File(mContext.getFilesDir() + "/" + adCacheFile);
			if (adFile.exists()){
				String callFunc = "javascript:" + callback + "(" + tag  + ",1," + jsString(adFile.getName()) + ")";
				mAdView.SendMessageWithObj(AdBaseView.JS_CALL_FUNC,  callFunc);
				return;			
			}
		}
		// if no cache file exists then continue request.
		if (!DeviceInfoManager.getTheManager().isNetworkAvailable(mContext)) {
			UtilTools.debugLog("Request is network unavailable ", url);
			return;
		} else {
			final HttpRequestCallback requestCallback = new HttpRequestCallback() {
			@SuppressLint("NewApi")
			@Override
			public void onRequestReceived(ByteBuffer receiveData, HttpURLConnection rcvConnection) throws FileNotFoundException {
				UtilTools.debugLog("callback ctag:", Integer.toString(tag));
				UtilTools.benchmark(mContext, "Network Request Received", rcvConnection.getURL());
				// Content types are compared for exact equality. A type with parameters, such as
				// "image/png; charset=x", falls through to the plain-text branch.
				if (rcvConnection.getContentType().equals("image/png") || rcvConnection.getContentType().equals("image/jpg") || rcvConnection.getContentType().equals("image/jpeg") || rcvConnection.getContentType().equals("image/gif")) {
					// An image requested with any encodetype other than BASE64 produces no
					// callback.
					if (encodetype.equals("BASE64")){
						try {
							// The returned name is passed to the page in the same form as the
							// cached name in the early-return path, so a later request for the
							// same URL can be served from the file.
							String adCacheFile = UtilTools.saveAdFile(receiveData, rcvConnection, mContext);
							String callFunc = "javascript:" + callback + "(" + tag  + ",1," + jsString(adCacheFile) + ")";
							UtilTools.debugLog(LOG_TAG, "Ad is received and " + callFunc);
							mAdView.SendMessageWithObj(AdBaseView.JS_CALL_FUNC,  callFunc);
						} catch (FileNotFoundException e) {
							UtilTools.toast(mContext, "Ad file save error of FileNotFoundException...");
							e.printStackTrace();
						} catch (IOException e) {
							UtilTools.toast(mContext, "Ad file save error of IOException...");
							e.printStackTrace();
						} catch (Exception e){
							UtilTools.toast(mContext, "Ad file save error of Exception...");
							e.printStackTrace();
						}
					}
				} else if (rcvConnection.getContentType().startsWith("text/json") && encodetype.equals("JSON")){
					// Parsing only validates the body: the original string, not the modified
					// array, is what reaches the page. An empty array or a non-array body throws
					// JSONException and is reported as status 0 through onRequestFailed.
					String jsonStringFromBytes = new String(receiveData.array());
					JSONArray jsonArray;
					try {
						jsonArray = new JSONArray(jsonStringFromBytes);	
						jsonArray.getJSONObject(0).put("text", "");					
						String callFunc = "javascript:" + callback + "(" + tag  + ",2," + jsString(jsonStringFromBytes) + ")";
						UtilTools.debugLog("onRequestReceived CallFunc:", callFunc);
						mAdView.SendMessageWithObj(AdBaseView.JS_CALL_FUNC,  callFunc);
					} catch (JSONException e) {
						e.printStackTrace();
						onRequestFailed(-1);
					}
				} else {
					// Single quotes are stripped from any other body before quoting, and it is
					// sent with status 1.
					String res = new String(receiveData.array());
					String callFunc = "javascript:" + callback + "(" + tag  + ",1," + jsString(res.replace("'", "")) + ")";
					mAdView.SendMessageWithObj(AdBaseView.JS_CALL_FUNC,  callFunc);
				}
			}

			@Override
			public void onRequestFailed(int responseCode) {
				// The HTTP response code is not passed on; the page only sees status 0 with an
				// empty string.
				String callFunc = "javascript:" + callback + "(" + tag  + ",0,'')";
				UtilTools.debugLog("onRequestFailed CallFunc:", callFunc);
				mAdView.SendMessageWithObj(AdBaseView.JS_CALL_FUNC,  callFunc);
			}
		};
		// A fresh helper is built for each request using the ad view's current user agent.
		HttpRequestHelper httpRequestHelper = new HttpRequestHelper(mContext);
		httpRequestHelper.setUA(mAdView.getUA());
		UtilTools.benchmark(mContext, "Network Request Start", url);
		httpRequestHelper.requestByGet(url, requestCallback);
		}	
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getViewSize() {
		String szJsonStr = "";
		if (mAdView != null) {
			try {
				JSONObject jsonObj = new JSONObject();
				int nViewWidth = mAdView.getAdWidth();
				int nViewHeight = mAdView.getAdHeight();
				UtilTools.debugLog("JSInterface,getViewSize,ViewWidth:" + nViewWidth);
				UtilTools.debugLog("JSInterface,getViewSize,ViewHeight:" + nViewHeight);
				jsonObj.put("width", nViewWidth );
				jsonObj.put("height", nViewHeight  );
				szJsonStr = jsonObj.toString();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		return szJsonStr;

	}
	
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getUUID() {
		return DeviceInfoManager.getTheManager().getDeviceAndroidID(mContext);
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public int getMarqueeFrequency() {
		int masterFrequency = 1000;		
		int masterConfig = Integer.parseInt(AdSDKConfig.getInstance().getConfig(ConfigKey.REFRESH_FREQUENCY_LIMIT, Integer.toString(masterFrequency)));
		try
		{					     
		     info = mManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		     masterFrequency = (Integer) info.metaData.get("adCarouselFrequency") * 1000;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			UtilTools.debugLog(LOG_TAG, "Application data is existed.");
		} catch (Exception e){
		}
		if (masterFrequency > masterConfig) {
			return masterFrequency;
		} else {
			return masterConfig;
		}
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public double getAdExpireMinute() {
		int masterMinute = 2;		
		int masterConfig = Integer.parseInt(AdSDKConfig.getInstance().getConfig(ConfigKey.EXPIRE_MIN, Integer.toString(masterMinute)));
		try
		{					     
		     info = mManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		     masterMinute = (Integer) info.metaData.get("adLifeMinute");
		} 
		catch (PackageManager.NameNotFoundException e) {
			UtilTools.debugLog(LOG_TAG, "Application data is not existed.");
		} catch (Exception e){
		}
		if (masterMinute > masterConfig) {
			return masterMinute;
		} else {
			return masterConfig;
		}
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public int getAdsQuantity() {
		int masterQuantity = 10;	
		int masterConfig = Integer.parseInt(AdSDKConfig.getInstance().getConfig(ConfigKey.ADS_QUANTITY, Integer.toString(masterQuantity)));
		UtilTools.debugLog(LOG_TAG, "Ad Master Quantity: " + masterConfig);
		try
		{					     
		     info = mManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		     masterQuantity = (Integer) info.metaData.get("adQuantity");
		} 
		catch (PackageManager.NameNotFoundException e) {
			UtilTools.debugLog(LOG_TAG, "Application data is not existed.");
		} catch (Exception e){
		}
		if (masterQuantity > masterConfig) {
			return masterConfig;
		} else {
			return masterQuantity;
		}
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getSlotUri(){
		return AdSDKConfig.getInstance().getConfig(ConfigKey.SLOT_URI, "");
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getClickUri() {
		return AdSDKConfig.getInstance().getConfig(ConfigKey.CLICK_URI, "");

	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void redirectAD(String uri) {
		if (DeviceInfoManager.getTheManager().isNetworkAvailable(mContext)) {
			UtilTools.debugLog(LOG_TAG, "redirect URL:" + uri);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(mContext, EmbedBrowserActivity.class);
			mContext.startActivity(intent);
			mAdView.SendMessageWithObj(AdBaseView.AD_CLICKED, uri);
		}
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void redirectAD(String uri, String campaignId) {
		if (DeviceInfoManager.getTheManager().isNetworkAvailable(mContext)) {
			UtilTools.debugLog(LOG_TAG, "redirect URL:" + uri);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(mContext, EmbedBrowserActivity.class);
			mContext.startActivity(intent);
			_sqldb.clickLog(campaignId);
			checkLog();
			mAdView.SendMessageWithObj(AdBaseView.AD_CLICKED, uri);
		}
	}
	
	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}
	
	@SuppressLint("NewApi")
	private void checkLog() {
		if (_sqldb.checkHasTranslog()){
			UtilTools.transferLog(_sqldb.queryLog(UtilTools.getTimestamp()), mAdView.getAdRequest(), mContext);
		}
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public boolean isNetworkAvailable(){
		return mAdView.isNetworkAvailable();
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getPubInfo() {
		return UtilTools.getPubFromApplicationInfo(mAdView.getAdRequest(), mContext);
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getSDKVersion() {
		return AdSDKConfig.getInstance().getSDKVersion();
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void setMaterialSize(int width, int height) {
		mAdView.setMaterialSize(width, height);
	}
	
	@JavascriptInterface
	public float getDeviceDensity() {
		return mAdView.getDensity(); 
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getAdFile(String uri){
		try{
			FileInputStream ins = mContext.openFileInput(uri);
			byte[] buff = new byte[1024*4];
			int hasread = 0;
			StringBuilder sb = new StringBuilder("");
			while ((hasread = ins.read(buff)) > 0){
				sb.append(new String(buff, 0, hasread, "US-ASCII"));
			}
			ins.close();
			return sb.toString();
		} catch (Exception e){
			e.printStackTrace();
			UtilTools.debugLog("AD_HTTP", "json parse failed.");
		}
		return "";
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getDeviceParam(String type) {
		DeviceInfoManager infoManager = DeviceInfoManager.getTheManager();
		String val = "null";
		if (type.equals(DeviceParamType.DEVICE_ANDROID_ID)){
			val = infoManager.getDeviceAndroidID(mContext);
		} else if (type.equals(DeviceParamType.DEVICE_DENSITY)){
			val =  String.valueOf(infoManager.getDensity(mContext)); 
		} else if (type.equals(DeviceParamType.DEVICE_IMSI)){
			val = infoManager.getIMSI(mContext);
		} else if (type.equals(DeviceParamType.DEVICE_IMEI)){
			val = infoManager.getDeviceImei(mContext);
		} else if (type.equals(DeviceParamType.DEVICE_MAC)){
			val = infoManager.getMAC(mContext);
		} else if (type.equals(DeviceParamType.DEVICE_NETWORK_TYPE)){
			val = infoManager.getNetWorkType(mContext);
		} else if (type.equals(DeviceParamType.APN)){
			val = infoManager.getAPN(mContext);
		} else if (type.equals(DeviceParamType.DEVICE_ORIENTATION)){
			val = infoManager.getOrientation(mContext);
		} else if (type.equals(DeviceParamType.DEVICE_SCREEN_HEIGHT)){
			val = String.valueOf(infoManager.getScreenHeight(mContext));
		} else if (type.equals(DeviceParamType.DEVICE_SCREEN_WIDTH)){
			val = String.valueOf(infoManager.getScreenWidth(mContext));
		} else if (type.equals(DeviceParamType.LOCATION_TYPE)){
			val = String.valueOf(infoManager.getLocationType());
		} else if (type.equals(DeviceParamType.USER_AGENT)){
			val = mAdView.getUA();
		} else if (type.equals(DeviceParamType.ANDROID_SDK_VERSION)){
			val = infoManager.getOSVersion();
		} else if (type.equals(DeviceParamType.DEVICE_NETWORK_IP_ADDRESS)){
			String networkType = infoManager.getNetWorkType(mContext);
			if (networkType == "gprs"){
				if (infoManager.checkOSVersionAdvanced(14, true)){
					val = DeviceInfoManager.getLocalIpAddressV4();
				} else {
					val = infoManager.getLocalIpAddress();
				}
			} else {
				val = AdSDKConfig.getInstance().getConfig(ConfigKey.REMOTE_IP, "0.0.0.0");
			}
		} else if (type.equals(DeviceParamType.CELL_ID_INFO)){
			// Elements that fail to convert are skipped. The list's toString gives the form "[a,
			// b]", and a null array yields "[]".
			ArrayList<String> cellInfo = new ArrayList<String>();
			JSONArray jsonArray = infoManager.getCellIDInfo(mContext);
			if (jsonArray != null) {
				for (int i=0; i < jsonArray.length(); i++) {
					try {
						cellInfo.add(jsonArray.get(i).toString());
					} catch (Exception e) {
					}
				}
			}
			val = cellInfo.toString();
		} else if (type.equals(DeviceParamType.SDK_API_VERSION)){
			val = "333";
		}
		return val;
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String getSDKConfig(String key){
		return AdSDKConfig.getInstance().getConfig(key, "");		
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public void interstitialClose(){
		if (_mInterstitialAd != null){
			_mInterstitialAd.hide();
		}
	}
	
	@SuppressLint("NewApi")
	@JavascriptInterface
	public String md5(String src) {
		return UtilTools.md5(src);
	}
	
	@JavascriptInterface
	public void clickToDownload(String json, String pub) {
    	JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
	    	clickToDownload(jsonObject.getString("click_url"), jsonObject.getString("icon"), jsonObject.getString("app_name"), jsonObject.getInt("campaign_id"), jsonObject.getString("package"), pub);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	@JavascriptInterface
	public void clickToDownload(String jumpUrl, String iconUrl, String title, int click_id, String packageName, String pub) {
		AppDetails appDetails = new AppDetails();
		appDetails.setJumpUrl(jumpUrl);
		appDetails.setVersionCode(1);
		appDetails.setVersionName("1.0.0.0");
		appDetails.setIconUrl(iconUrl);
		appDetails.setPackageName(packageName);
		appDetails.setPackageId(click_id);
		appDetails.setTitle(title);
		appDetails.setPub(pub);
		LogStoreManager.setActionLog(AdSdk.mContext, 2, AdSdk.getGp(), "btn_click", AndroidUtils.createUid(AdSdk.mContext), packageName,
				appDetails.getPub());
		EmbedBrowserActivity.getInstance().setAppDetails(appDetails);
	}
	
	@JavascriptInterface
	public void downloadImage(String url, final String containerId, final String callbackName) {
		String fileString = UtilTools.md5(url);
		ImageView iconView = new ImageView(mContext);
		final File iconFile = new File(mContext.getFilesDir() + "/" + fileString);
		if (iconFile.exists()) {
			callbackImage(callbackName, containerId, iconFile.getAbsolutePath());
		} else {
			DownloadImageTask downloadImageTask = new DownloadImageTask(iconView, iconFile, new IDownloadImageTaskCallback() {
				@Override
				public void onDownloadFinished(Bitmap result) {
		    		callbackImage(callbackName, containerId, iconFile.getAbsolutePath());
				}
			});
			downloadImageTask.execute(url);
		}
	}
	
	/**
	 * Posted to the web view because loadUrl must run on its UI thread, while JavaScript bridge
	 * methods run on a separate thread. The page receives
	 * callbackName("containerId","absolutePath").
	 */
	private void callbackImage(final String callbackName, final String containerId, final String iconFilePath) {
		((WebView)mAdView).post(new Runnable() {
			@Override
			public void run() {
				String callFunc = "javascript:" + callbackName + "(\"" + containerId + "\",\"" + iconFilePath + "\")";
				((WebView) mAdView).loadUrl(callFunc);
			}
		});
	}
	
}
