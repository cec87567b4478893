/*
 * Provides the embedded browser's WebView, kept in a static field and rebuilt whenever it is
 * requested for a different activity. The constructor runs initConfig. It enables JavaScript, file
 * access and an application cache in the app's private "cache" directory with cache-first loading,
 * then turns on further settings through reflection. getUA reads the user agent from the shared
 * instance, so calling it may create or replace that instance.
 */
package com.dordavik.android.embedbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dordavik.android.ad.util.UtilTools;

import java.lang.reflect.Method;

/**
 * 内嵌浏览器使用的WebView，单例并预先配置WebSettings
 * @see WebView
 */
@SuppressWarnings("unused")
public class EmbedBrowserWebView extends WebView {
	private static final String LOG_TAG = EmbedBrowserActivity.class.getSimpleName();
	
	/**
	 * The single instance keeps a reference to its activity through its context until another
	 * activity replaces it.
	 */
	private static EmbedBrowserWebView sInstance = null;
	
	public static String getUA(Activity activity){
		EmbedBrowserWebView wv = getInstance(activity);
		String ua = wv.getSettings().getUserAgentString();
		return ua;
	}
	
	public static EmbedBrowserWebView getInstance(Activity activity){
		// A new activity gets its own view, and the earlier activity is let go.
		if(sInstance == null || sInstance.getContext() != activity){
			sInstance = new EmbedBrowserWebView(activity);
		}
		return sInstance;
	}
	
	public EmbedBrowserWebView(Activity activity) {
		super(activity);
		initConfig();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void initConfig(){
		//开启JS交互
		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(false);
		
		//配置js缓存，包括本地缓存
		ws.setAppCacheEnabled(true);
		// 8 * 1024 * 1024 bytes caps the application cache at 8 MiB.
		ws.setAppCacheMaxSize(8*1024*1024);
		ws.setAllowFileAccess(true);
		//设置Cache模式及路径
		ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		String appCacheDir = this.getContext().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		ws.setAppCachePath(appCacheDir);
		
		// 通过反射调用，当前API Level不存在该方法时忽略
		Class<?> WebSettingsClass = WebSettings.class;
		
		try {
			// getDeclaredMethod throws NoSuchMethodException rather than returning null, so
			// absence is handled by the catch. Each setting has its own try block, so one missing
			// or failing method does not stop the rest.
			Method setLoadWithOverviewMode = WebSettingsClass.getDeclaredMethod("setLoadWithOverviewMode", boolean.class);
			if(setLoadWithOverviewMode != null){
				setLoadWithOverviewMode.setAccessible(true);
				setLoadWithOverviewMode.invoke(ws, true);
				UtilTools.debugLog(LOG_TAG, "WebSettings setLoadWithOverviewMode TRUE");
			}
		} catch (Exception e) {
			UtilTools.debugLog(LOG_TAG, "Class WebSettings has no declared method named setLoadWithOverviewMode for current API Level.");
		}

		try {
			Method setDomStorageEnable = WebSettingsClass.getDeclaredMethod("setDomStorageEnabled", boolean.class);
			if(setDomStorageEnable != null){
				setDomStorageEnable.setAccessible(true);
				setDomStorageEnable.invoke(ws, true);
				UtilTools.debugLog(LOG_TAG, "WebSettings setDomStorageEnabled TRUE");
			}
		} catch (Exception e) {
			UtilTools.debugLog(LOG_TAG, "Class WebSettings has no declared method named setDomStorageEnabled for current API Level.");
		}

		try {
			Method setAppCacheEnabled = WebSettingsClass.getDeclaredMethod("setAppCacheEnabled", boolean.class);
			if(setAppCacheEnabled != null){
				setAppCacheEnabled.setAccessible(true);
				setAppCacheEnabled.invoke(ws, true);
				UtilTools.debugLog(LOG_TAG, "WebSettings setAppCacheEnabled TRUE");
			}
		} catch (Exception e) {
			UtilTools.debugLog(LOG_TAG, "Class WebSettings has no declared method named setAppCacheEnabled for current API Level.");
		}
		
		try {
			Method setDatabaseEnabled = WebSettingsClass.getDeclaredMethod("setDatabaseEnabled", boolean.class);
			if(setDatabaseEnabled != null){
				setDatabaseEnabled.setAccessible(true);
				setDatabaseEnabled.invoke(ws, true);
				UtilTools.debugLog(LOG_TAG, "WebSettings setDatabaseEnabled TRUE");
			}
		} catch (Exception e) {
			UtilTools.debugLog(LOG_TAG, "Class WebSettings has no declared method named setDatabaseEnabled for current API Level.");
		}
	}
}
