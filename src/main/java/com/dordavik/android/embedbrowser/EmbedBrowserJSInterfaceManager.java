/*
 * Bridges a WebView page to native device-info, download and install calls. Page script calls the
 * `@JavascriptInterface` methods. Results that arrive later go back by posting a "javascript:" URL
 * to the WebView on its UI thread. The constructor registers a broadcast receiver for download
 * updates, which must be released through onDestroy. Install names from that receiver go to the
 * page's downloaded() function and progress goes to downloadStateUpdate(). Every argument placed
 * in those script URLs passes through jsString, and download and install work is handed to the ad
 * SDK's Downloader and notification singletons.
 */
package com.dordavik.android.embedbrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.iinmobi.adsdk.AdSdk;
import com.iinmobi.adsdk.Util;
import com.iinmobi.adsdk.domain.AppDetails;
import com.iinmobi.adsdk.download.DownloadTaskInfo;
import com.iinmobi.adsdk.download.Downloader;
import com.iinmobi.adsdk.download.SoftwareCache;
import com.iinmobi.adsdk.download.SoftwareInfo;
import com.iinmobi.adsdk.log.LogStoreManager;
import com.iinmobi.adsdk.ui.DownloadNotification;
import com.iinmobi.adsdk.utils.AndroidUtils;
import com.iinmobi.adsdk.utils.StringUtils;
import com.dordavik.android.ad.AdBaseView;
import com.dordavik.android.ad.AdSDKConfig;
import com.dordavik.android.ad.IDownloadImageTaskCallback;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.DeviceParamType;
import com.dordavik.android.ad.util.DownloadImageTask;
import com.dordavik.android.ad.util.UtilTools;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmbedBrowserJSInterfaceManager {
	private static final String LOG_TAG = EmbedBrowserJSInterfaceManager.class.getSimpleName();
	private Activity mActivity;
	private Context mContext;
	private WebView mWebview;
	private AdBaseView mDefaultWebView;
	
	/**
	 * Handles one update broadcast, which may carry two extras. An "installed" name shows a
	 * completed notification and is passed to the page. A "data" task becomes a progress call only
	 * if the network check passes, AdSdk.appDetails is unset or names another package, and the API
	 * level is at least Honeycomb.
	 */
	private BroadcastReceiver mApplicationReceiver = new BroadcastReceiver() {
		@Override
		public  void  onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.nineapps.android.db.notification.update")) {
				Bundle b = intent.getExtras();
				if(b != null) {
					String installName = b.getString("installed");
					if(!StringUtils.isEmpty(installName)){
						DownloadNotification.getInstance(mContext).showCompledNotification(installName);
						downloaded(installName);
					}
					DownloadTaskInfo data = (DownloadTaskInfo) b.getSerializable("data");
					if(null != data && Util.checkNetwork(mContext)){
						if(AdSdk.appDetails == null || !data.packageName.equals(AdSdk.appDetails.getPackageName())){
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
								downloadStateUpdate(data);
							}
						}
					}
				}
			}

		}
	};
	
	
	/**
	 * The receiver is registered on the activity, so each instance needs exactly one onDestroy
	 * call. Never unregistering leaks it, and unregistering twice makes Android throw
	 * IllegalArgumentException.
	 */
	public EmbedBrowserJSInterfaceManager(Activity activity, WebView webView) {
		mActivity = activity;
		mContext = activity;
		mWebview = webView;
		 IntentFilter filterUpdate = new IntentFilter();   
         filterUpdate.addAction("com.nineapps.android.db.notification.update");
         mContext.registerReceiver(mApplicationReceiver, filterUpdate);
	}
	
	public void onDestroy() {
		unregisterReceiver();
	}

	  private void unregisterReceiver(){
		  mContext.unregisterReceiver(mApplicationReceiver);
	  }
	  
	/**
	 * 获取设备属性值的 方法
	 * 如果类型在允许的类型范围内 将返回对应的属性值，否则返回"null"
	 * @param type String
	 * @return
	 */
	@JavascriptInterface
	public String getDeviceParam(String type) {
		// Each known type maps to one DeviceInfoManager lookup. An unmatched type yields the
		// four-letter string "null", not a Java null, so the script always receives a string.
		DeviceInfoManager deviceInfoManager = DeviceInfoManager.getTheManager();
		String result;
		if(type.equals(DeviceParamType.DEVICE_ANDROID_ID)) {
			result = deviceInfoManager.getDeviceAndroidID(mContext);
		}else if(type.equals(DeviceParamType.DEVICE_DENSITY)) {
			result = String.valueOf(deviceInfoManager.getDensity(mContext));
		}else if(type.equals(DeviceParamType.DEVICE_IMSI)) {
			result = deviceInfoManager.getIMSI(mContext);
		}else if(type.equals(DeviceParamType.DEVICE_MAC)) {
			result =deviceInfoManager.getMAC(mContext);
		}else if(type.equals(DeviceParamType.DEVICE_NETWORK_TYPE)) {
			result = deviceInfoManager.getNetWorkType(mContext);
		}else if(type.equals(DeviceParamType.APN)) {
			result = deviceInfoManager.getAPN(mContext);
		}else if(type.equals(DeviceParamType.DEVICE_ORIENTATION)) {
			result = deviceInfoManager.getOrientation(mContext);
		}else if(type.equals(DeviceParamType.DEVICE_SCREEN_HEIGHT)) {
			result = String.valueOf(deviceInfoManager.getScreenHeight(mContext));
		}else if(type.equals(DeviceParamType.DEVICE_SCREEN_WIDTH)) {
			result = String.valueOf(deviceInfoManager.getScreenWidth(mContext));
		}else if(type.equals(DeviceParamType.LOCATION_TYPE)) {
			result = String.valueOf(deviceInfoManager.getLocationType());
		}else if(type.equals(DeviceParamType.USER_AGENT)) {
			result = deviceInfoManager.getUserAgent(mContext);
		}else if(type.equals(DeviceParamType.ANDROID_SDK_VERSION)) {
			result = deviceInfoManager.getOSVersion();
		}else if(type.equals(DeviceParamType.DEVICE_NETWORK_IP_ADDRESS)) {
			String ip = "";
			if(deviceInfoManager.getNetWorkType(mContext) != "gprs") { // remote host operation
				ip = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.REMOTE_IP, "0.0.0.0");
			}else {
				// On the local-address path, API 14 and above use the static IPv4 helper and older
				// versions use the instance helper.
				if(deviceInfoManager.checkOSVersionAdvanced(14, true)) { // os 4.0
					ip = DeviceInfoManager.getLocalIpAddressV4();
				}else {//other version
					ip = deviceInfoManager.getLocalIpAddress();
				}
			}
			result = ip;
		}else  if (type.equals(DeviceParamType.CELL_ID_INFO)) {
			// Entries that fail to convert are skipped silently. The result is ArrayList.toString,
			// so two cells give "[a, b]", and a null or empty array gives "[]".
			ArrayList<String> cellinfo = new ArrayList<String>();
			JSONArray cellIdInfoArray = deviceInfoManager.getCellIDInfo(mContext);
			if(cellIdInfoArray != null) {
				int size = cellIdInfoArray.length();
				for(int i = 0; i < size; i++) {
					try {
						cellinfo.add(cellIdInfoArray.get(i).toString());
					} catch (Exception e) {
						//for catch json exception
					}
				}
			}
			result = cellinfo.toString();
		}else if(type.equals(DeviceParamType.SDK_API_VERSION)) {
			result = "333";
		}else {
			result = "null";
		}
			
		return result;
	}
		
	@JavascriptInterface  
	public String getSDKConfig(String key) {
		// A key with no configured value returns an empty string.
		return AdSDKConfig.getInstance().getConfig(key, "");
	}
	
	
	@JavascriptInterface
	public void exitActivity() {
		mActivity.finish();	
	}
	
    @JavascriptInterface
     public void clickToDownload(String json, String pub) {
        // Reads five fields from one JSON object and delegates to the six-argument overload. A
        // missing key, a non-integer campaign_id or malformed JSON throws JSONException, which is
        // printed, and nothing is logged or stored.
        try {
			JSONObject result = new JSONObject(json);
			clickToDownload(result.getString("click_url"),
					result.getString("icon"),
					result.getString("app_name"),
					result.getInt("campaign_id"),
					result.getString("package"),
					pub);

		} catch (JSONException e) {
			e.printStackTrace();
		}

    }

    @JavascriptInterface
	public void clickToDownload(String jumpUrl, String icon, String title,
            int packageId, String packageName,
            String pub) {

		AppDetails appDetails = new AppDetails();
		appDetails.setJumpUrl(jumpUrl);
		appDetails.setVersionCode(1);
		appDetails.setVersionName("1.0.0.0");
		appDetails.setIconUrl(icon);
		appDetails.setPackageName(packageName);
		appDetails.setPackageId(packageId);
		appDetails.setTitle(title);
		appDetails.setPub(pub);
      LogStoreManager.setActionLog(AdSdk.mContext, 2, AdSdk.getGp(), "btn_click", AndroidUtils.createUid(AdSdk.mContext), packageName, appDetails.getPub());

		EmbedBrowserActivity.getInstance().setAppDetails(appDetails);
	}
	
	private void downloadStateUpdate(final DownloadTaskInfo data) {
		synchronized(data) {
			// The fields of data are read when the Runnable runs on the UI thread, not when it is
			// posted. Changes made to the object in between therefore show up in the call.
			mWebview.post(new Runnable() {
				@Override
				public void run() {
					final String callFunc = "javascript:downloadStateUpdate("
						+ jsString(data.packageName) + "," + jsString(data.state) + ","
						+ jsString(data.fileDownLoadSize) + "," + jsString(data.fileTotalSize)
						+ "," + jsString(data.downLoadSpeed)
						+ ", " + jsString(data.isUserPause) + ")";
					mWebview.loadUrl(callFunc);
				}
			});
		}
	}
	
	private void downloaded(final String installName) {
		synchronized(installName) {
			mWebview.post(new Runnable() {
				
				@Override
				public void run() {
					final String callFunc = "javascript:downloaded("
						+ jsString(installName) + ")";
					mWebview.loadUrl(callFunc);
				}
			});
		}
	}
	
	@JavascriptInterface
	public void downloadImage(final String url, final String containerId, final String callbackName) {
		String fileString = UtilTools.md5(url);
		ImageView iconView = new ImageView(mContext);
		// The cache file is named by the MD5 of the URL inside the app's files directory. A cached
		// file triggers the callback at once. Otherwise DownloadImageTask writes that file and the
		// callback fires on completion, ignoring the returned bitmap and passing the same path.
		final File iconFile = new File(mContext.getFilesDir()+"/"+fileString);
		if (iconFile.exists()) {
			callbackImage(callbackName, containerId, iconFile.getAbsolutePath());
		} else {
			DownloadImageTask downloadImageTask = new DownloadImageTask(iconView, iconFile, new IDownloadImageTaskCallback() {
				
				@Override
				public void onDownloadFinished(Bitmap imageBitmap) {
					callbackImage(callbackName, containerId, iconFile.getAbsolutePath());
				}
			});
			downloadImageTask.execute(url);
		}
	}
	
	private void callbackImage(final String callbackName, final String containerId, final String iconFilePath) {
		mWebview.post(new Runnable() {
			@Override
			public void run() {
				// callbackName is inserted unquoted as the function name, while containerId and
				// the path are quoted string arguments.
				final String callFunc = "javascript:" + callbackName + "(" + jsString(containerId) + ","
					+ jsString(iconFilePath) + ")";
				mWebview.loadUrl(callFunc);
			}
		});
	}
	
	@JavascriptInterface
	public int checkPackageState(final String packageName) {
		// Returns 2 when the package is in the software cache, 1 when a downloaded record exists,
		// 0 when a download is in progress (after also posting its progress to the page), and 3
		// otherwise. Every branch assigns a value, so -1 is never returned.
		int result = -1;
		Downloader downloader = Downloader.getDownLoader(mContext);
		AppDetails appDetails = new AppDetails();
		appDetails.setPackageName(packageName);
		SoftwareCache sc = SoftwareCache.getInstance();
		SoftwareInfo info = null;
		if(sc.getmSoftwareInfoMapCache() != null && appDetails != null){
			info = sc.getmSoftwareInfoMapCache().get(packageName);
		}
		if(info != null){
			//这个包已经下载过并且安装了
			UtilTools.debugLog(packageName + " has been installed.");
			result = 2;
		}else{
			Cursor c = downloader.checkIsDownloaded(appDetails);
			if (c != null) {
				UtilTools.debugLog(packageName + " has been downloaded.");
				c.close();
				result = 1;
			}else {
				c = downloader.checkIsDownloading(appDetails);
				if (c != null) {
					UtilTools.debugLog(packageName + " being download.");
					
					c.moveToFirst();
					
					// These column positions depend on the Downloader's query order. All values
					// are copied before close because the cursor is unusable afterwards.
					final int state = c.getInt(3);
					final int downloadingSize = c.getInt(5);
					final int totalSize = c.getInt(4);
					final int isPause = c.getInt(1);
					final int downLoadSpeed = c.getInt(6);
					c.close();
					
					synchronized (c){
						mWebview.post(new Runnable() {
							
							@Override
							public void run() {
								final String callFunc = "javascript:downloadStateUpdate("
									+ jsString(packageName) + "," + jsString(state) + ","
									+ jsString(downloadingSize) + "," + jsString(totalSize)
									+ "," + jsString(downLoadSpeed)
									+ ", " + jsString(isPause) + ")";
								mWebview.loadUrl(callFunc);
							}
						});
						result = 0;
					}
				}else {
					result = 3;//not downloaded or installed
				}
			}
		}
		return result;
	}
	
	private static String jsString(Object value) {
		// String.valueOf turns null into "null" and numbers into text, and quote adds surrounding
		// quotes and escapes. For example, 42 becomes "42" and ab"c becomes "ab\"c", so every
		// value reaches the page as a JS string.
		return JSONObject.quote(String.valueOf(value));
	}
	
	@JavascriptInterface	
	public void operateDownloading(String packageName) {
		// Only the package name is filled in. The Downloader decides what to do with the matching
		// task.
		Downloader downloader = Downloader.getDownLoader(mContext);
		AppDetails appDetails = new AppDetails();
		appDetails.setPackageName(packageName);
		downloader.operateDownloading(appDetails);
	}
	
	@JavascriptInterface
	public void openApplication(String packageName) {
		// A null or empty name, or a package with no launcher intent, is ignored without error.
		if (!TextUtils.isEmpty(packageName)) {
			Intent i = mContext.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			if (i != null) {
				mContext.startActivity(i);
			}
		}
	}
	
	@JavascriptInterface
	public void installApplication(String packageName) {
		AppDetails appDetails = new AppDetails();
		appDetails.setPackageName(packageName);
		Downloader downloader = Downloader.getDownLoader(mContext);
		// The notification id is the package name's hashCode, so it must match the id used when
		// the notification was posted. After logging "btn_install", the Downloader is asked to
		// install the downloaded file.
		DownloadNotification.getInstance(AdSdk.mContext).removeNotification(packageName.hashCode());
		
		
        LogStoreManager.setActionLog(AdSdk.mContext, 2, AdSdk.getGp(), "btn_install", AndroidUtils.createUid(AdSdk.mContext), packageName, "");

		downloader.operateDownloaded(appDetails, null,AdSdk.mContext);
	}
}
