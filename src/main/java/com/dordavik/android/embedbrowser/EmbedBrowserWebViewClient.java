package com.dordavik.android.embedbrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.iinmobi.adsdk.utils.AndroidUtils;
import com.iinmobi.adsdk.utils.StringUtils;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.UtilTools;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmbedBrowserWebViewClient extends WebViewClient {
	private static final String LOG_TAG = EmbedBrowserWebViewClient.class.getSimpleName();
	private Context context;
	/**
	 * The first page loaded. A "file" prefix marks local content and decides what happens after an
	 * external link opens.
	 */
	public String initUrl;
	
	public EmbedBrowserWebViewClient(Context context) {
		this.context = context;
	}
	
	private boolean isLocalResource() {
		return initUrl.startsWith("file");
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the WebView from navigating on its own, so referenceUrl does all
		// loading. With no network a click only shows a toast.
		referenceUrl(view, url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		UtilTools.debugLog(LOG_TAG, "On Page Started ... " + url);
		EmbedBrowserActivity activity = ((EmbedBrowserActivity) context);
		if (activity.getLoadingHint().getVisibility() != View.VISIBLE) {
			activity.getLoadingHint().setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		UtilTools.debugLog(LOG_TAG, "On Page Finished ... " + url);
		EmbedBrowserActivity activity = ((EmbedBrowserActivity) context);
		if (activity.getLoadingHint().getVisibility() != View.GONE) {
			activity.getLoadingHint().setVisibility(View.GONE);
		}
		
		btnController();	
	}
	private void referenceUrl (WebView view, String url) {
		if(DeviceInfoManager.getTheManager().isNetworkAvailable(context)){
			try {
				URL overrideUrl = new URL(url);
				StringBuffer sb = new StringBuffer();
				sb.append("market://details?id=");
				Pattern p = Pattern.compile("(https\\S*)(play.google.com)(\\S*)(details\\?)(id=([A-Za-z0-9\\.]*))((\\S*)?(referrer\\=)(\\S*)?)?");
				Matcher m = p.matcher(url);
				if (overrideUrl.getHost().equals("play.google.com")) {
					UtilTools.debugLog(url);
					String detailsId;
					String referrer;
					if (m.matches()) {
						detailsId = m.group(6);
						referrer = m.group(10);
					}else {
						String query = overrideUrl.getQuery();
						Map<String,String> queryMap = UtilTools.getQueryMap(query == null ? "" : query);
						detailsId = queryMap.get("id");
						referrer = queryMap.get("referrer");
					}
					
					if(StringUtils.areNotEmpty(detailsId)) {
						sb.append(detailsId);
					}
					if(StringUtils.areNotEmpty(referrer)) {
						sb.append("&referrer=" + referrer);
					}
					// The URL is rewritten only when an id was found. A referrer without an id
					// leaves the original link unchanged.
					if(StringUtils.areNotEmpty(detailsId)) {
						url =sb.toString();
						UtilTools.debugLog("Market link:" + url);
					}
					
				}
			} catch (MalformedURLException e) {}

			if (url.startsWith("http")) {
				UtilTools.debugLog(LOG_TAG, "UrlLoading URL is:" + url);
				view.loadUrl(url);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				try {
					// The intent is pinned to the Play Store package only when that app is
					// installed. Otherwise any handler for the URI may answer.
					if(url.startsWith("market") && UtilTools.isInstallMarketGp(context)) {
						intent.setPackage("com.android.vending");
					}
				} catch (PackageManager.NameNotFoundException e) {
					UtilTools.debugLog(e.getMessage());
				}
				
				try {
					view.getContext().startActivity(intent);	
				}catch (ActivityNotFoundException e) {
					AndroidUtils.Toast(context, "Pls install Google Play Store.");
				}catch (Exception e) {
					AndroidUtils.Toast(context, "Plz install Google Play Store.");
				}
				
				// After launching an external app, a remote start page closes the browser. A local
				// start page instead reloads initUrl with cleared history. It also closes, after
				// clearing the app details, when the URL was not a market link and no history
				// remains.
				if(!isLocalResource()) {
					((Activity) context).finish();					
				}else {
					view.clearHistory();
					UtilTools.debugLog(LOG_TAG, "UrlLoading Reload initURL by Market url is:" + url);
					view.loadUrl(initUrl);
					if(!url.startsWith("market") && !view.canGoBack() && !view.canGoForward()) {
						EmbedBrowserActivity.getInstance().setAppDetails(null);
						((Activity) context).finish();
					}
				}
			}
		}else{
			Toast.makeText(context, "Pls check your network and try again", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The enabled state and the icon from the resource manager change together, so each button
	 * always shows whether its direction is available.
	 */
	private void btnController () {
		EmbedBrowserActivity activity = ((EmbedBrowserActivity) context);
		EmbedBrowserResourceManager manager = EmbedBrowserResourceManager.getManager(context);		
		if (activity.getView().canGoBack()) {
			activity.getBackBtn().setEnabled(true);
			activity.getBackBtn().setImageBitmap(manager.getBackNormalIcon());
		}else {
			activity.getBackBtn().setEnabled(false);
			activity.getBackBtn().setImageBitmap(manager.getBackDisabledIcon());
		}
		if (activity.getView().canGoForward()) {
			activity.getForwardBtn().setEnabled(true);
			activity.getForwardBtn().setImageBitmap(manager.getForwardNormalIcon());
		}else {
			activity.getForwardBtn().setEnabled(false);
			activity.getForwardBtn().setImageBitmap(manager.getForwardDisableIcon());
		}
	}	
}
