/*
 * Hosts an in-app browser screen whose start URL comes from the launching intent's data, with a
 * bottom toolbar for back, forward, reload, open-externally and quit. Whether that URL is a file:
 * URL (isLocalResource) steers much of the flow: online pages load in onStart and get a thin
 * progress bar, while local pages are reloaded on every onResume after SoftwareCache refreshes its
 * installed-software list, and the back key returns them to the start page. The WebView gets its
 * own client, chrome client and a download listener. A download goes to Downloader when an
 * AppDetails is pending, otherwise to the system DownloadManager, whose completion opens the
 * package file. onCreate builds the layout in code before configuring the WebView and wiring the
 * buttons, because both steps use the views it creates.
 */
package com.dordavik.android.embedbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.iinmobi.adsdk.AdSdk;
import com.iinmobi.adsdk.domain.AppDetails;
import com.iinmobi.adsdk.download.Downloader;
import com.iinmobi.adsdk.download.SoftwareCache;
import com.iinmobi.adsdk.log.LogStoreManager;
import com.iinmobi.adsdk.ui.DownloadNotification;
import com.iinmobi.adsdk.utils.AndroidUtils;
import com.iinmobi.adsdk.utils.StringUtils;
import com.dordavik.android.ad.CurtainAd;
import com.dordavik.android.ad.util.UtilTools;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled") 
public class EmbedBrowserActivity extends Activity implements OnClickListener, OnTouchListener {
	private static final String LOG_TAG = EmbedBrowserActivity.class.getSimpleName();
	private static EmbedBrowserActivity instance;
	/** 进度条状态 */
	private int mProgressStatus = 0;
	
	/** 初始URL */
	private String url = "http://www.home.example/";
	
	private WebView webview = null;
	/**
	 * Overlay holding the progress bar; it starts hidden and is attached to the layout only for
	 * online pages.
	 */
	private LinearLayout loadingHint;
	private ProgressBar loadingProgress;
	private ImageView backBtn;
	private ImageView forwardBtn;
	private ImageView refreshBtn;
	private ImageView jumpoutBtn;
	private ImageView quitBtn;
	private RelativeLayout rootLayout;
	
	private Handler mHandler = new Handler();
	/**
	 * Static, so an AppDetails set through any instance is used by whichever WebView next starts a
	 * download, and that one download consumes it.
	 */
	private static AppDetails mAppDetails;
	/**
	 * At most one completion receiver is registered at a time; it lives on the application context
	 * and resets this field to null when it fires.
	 */
	private static BroadcastReceiver completeReceiver;
	private EmbedBrowserJSInterfaceManager jsInterfaceManager;
	
	/** These are the view's ID */
	private static final int ID_PROGRESSBAR = 1;
	private static final int ID_WEBVIEW		= 2;
	private static final int ID_BACK_BTN	= 3;
	private static final int ID_FORWARD_BTN	= 4;
	private static final int ID_REFRESH_BTN	= 5;
	private static final int ID_JUMPOUT_BTN	= 6;
	private static final int ID_QUIT_BTN	= 7;
	/**
	 * ID_TOOLBAR must stay set on the toolbar because the WebView's ABOVE rule refers to it; the
	 * button ids are what onClick switches on.
	 */
	private static final int ID_TOOLBAR		= 8;
	
    private Intent passedIntent;
    /**
     * Package name from a notification launch; while non-empty, the next onResume of a local page
     * installs that APK and logs the action.
     */
    private String installPckName = "";
	
	public static EmbedBrowserActivity getInstance() {
		if(instance == null) {
			instance = new EmbedBrowserActivity();
		}
		return instance;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The intent must carry a data URI; its string becomes the start URL, and its scheme
		// decides local or online mode for the rest of the lifecycle.
		this.passedIntent = this.getIntent();
		this.url = this.passedIntent.getData().toString();
		
		// Order matters: the views must exist before the WebView is configured and before the
		// buttons get listeners.
		initEmbedBrowserUI();
		initWebViewConfiguration();
		bindButtonEvent();
		
		if (AdSdk.getInstance().mAppEntranceView != null) {
			AdSdk.getInstance().mAppEntranceView.setClickEnable(true);
		}
		// Extras are present on a notification launch: that notification is removed and the
		// package name kept for onResume. Any exception here is only printed.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			try {
				Log.d("AD_SDK", " getIntent().getExtras()");
				installPckName = b.getString("packageName");
				int notificationId = b.getInt("notificationId");
				DownloadNotification.getInstance(AdSdk.mContext).removeNotification(notificationId);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	

	protected void onStart() {
		super.onStart();
		// Online pages load on each start; local pages are loaded in onResume instead.
		if(!this.isLocalResource()) {
			this.loadUrl(this.webview, this.url);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();	
		UtilTools.debugLog("AD_SDK", " onResume");
		if(this.isLocalResource()) {
			// The refresh and reload are posted to the WebView's queue, so they run on the UI
			// thread after pending view work; the installed-software list is refreshed before the
			// page reloads.
			this.webview.post(new Runnable(){
				public void run(){
					SoftwareCache.getInstance().startLoadInstalledSoftware();
					EmbedBrowserActivity.this.loadUrl(EmbedBrowserActivity.this.webview, EmbedBrowserActivity.this.url);				
				}				
			 });	
			
			// Installs the APK only if Downloader finds its file, but the install action is logged
			// in either case.
			if (StringUtils.areNotEmpty(installPckName)) {
				File apkfile = Downloader.getApkFile(installPckName);
				if (apkfile != null) {
					AndroidUtils.installedApk(AdSdk.mContext, apkfile, installPckName);
				}
				LogStoreManager.setActionLog(AdSdk.mContext, 2, AdSdk.getGp(), "btn_install",
						AndroidUtils.createUid(AdSdk.mContext), installPckName, "notibar");
				// Reset so later resumes neither reinstall nor log again.
				installPckName = "";
			}
		}	
	}

	
	protected void onDestroy() {
		super.onDestroy();
		// The JavaScript manager is released first, then the WebView stops loading and drops its
		// cache.
		if(this.jsInterfaceManager != null) {
			this.jsInterfaceManager.onDestroy();
		}
		this.clearWebView();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no history the screen closes. A local page clears its history and reloads the start
		// URL, so back from any local page returns to the start page instead of stepping through
		// history. An online page steps back one entry.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(!this.webview.canGoBack()) {
				this.finish();
			} else if(this.isLocalResource()) {
				SoftwareCache.getInstance().startLoadInstalledSoftware();
				this.webview.clearHistory();
				this.loadUrl(this.webview, this.url);
			} else {
				this.webview.goBack();
			}
		}
		return false;
	}
	
	
	
	
	
	/**
	 * Exposes the loading progress bar created in initEmbedBrowserUI.
	 */
	public ProgressBar getProgressBar() {
		return this.loadingProgress;
	}
	
	
	

	@SuppressWarnings("deprecation")
	private void initEmbedBrowserUI() {
		// The manager supplies every icon bitmap used by the toolbar buttons.
		EmbedBrowserResourceManager manager = EmbedBrowserResourceManager.getManager(this);
		
		// Full-screen layer
		this.rootLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootLayoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
		
		// ToolsBar layout
		LinearLayout toolBar = new LinearLayout(this);
		toolBar.setId(ID_TOOLBAR);
		toolBar.setOrientation(LinearLayout.HORIZONTAL);
		toolBar.setBackgroundColor(0xFFD2D2D2);
		RelativeLayout.LayoutParams toolBarLayoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
						LayoutParams.WRAP_CONTENT);
		// Toolbar pinned to the bottom, full width, as tall as its buttons.
		toolBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		
		// Adding buttons to this layout......
		// Back button
		this.backBtn = new ImageButton(this);
		this.backBtn.setId(ID_BACK_BTN);
		
		// Back and forward start disabled with their disabled icons; getBackBtn and getForwardBtn
		// let other classes change that state later.
		this.backBtn.setImageBitmap(manager.getBackDisabledIcon());
		this.backBtn.setBackgroundColor(Color.TRANSPARENT); // Default to transparent
		this.backBtn.setScaleType(ScaleType.CENTER);
		this.backBtn.setEnabled(false);
		
		// Forward button
		this.forwardBtn = new ImageButton(this);
		this.forwardBtn.setId(ID_FORWARD_BTN);
		
		this.forwardBtn.setImageBitmap(manager.getForwardDisableIcon());
		this.forwardBtn.setBackgroundColor(Color.TRANSPARENT); // default to transparent
		this.forwardBtn.setScaleType(ScaleType.CENTER);
		this.forwardBtn.setEnabled(false);
		
		// Refresh button
		this.refreshBtn = new ImageButton(this);
		this.refreshBtn.setId(ID_REFRESH_BTN);
		
		this.refreshBtn.setImageBitmap(manager.getRefreshNormalIcon());
		this.refreshBtn.setBackgroundColor(Color.TRANSPARENT); // default to transparent
		this.refreshBtn.setScaleType(ScaleType.CENTER);
		
		// Jump out Button
		this.jumpoutBtn = new ImageButton(this);
		this.jumpoutBtn.setId(ID_JUMPOUT_BTN);
		
		this.jumpoutBtn.setImageBitmap(manager.getJumpOutNormalIcon());
		this.jumpoutBtn.setBackgroundColor(Color.TRANSPARENT);
		this.jumpoutBtn.setScaleType(ScaleType.CENTER);
		
		// Quit button
		this.quitBtn = new ImageButton(this);
		this.quitBtn.setId(ID_QUIT_BTN);
		
		this.quitBtn.setImageBitmap(manager.getQuitNormalIcon());
		this.quitBtn.setBackgroundColor(Color.TRANSPARENT);
		this.quitBtn.setScaleType(ScaleType.CENTER);
		
		// Configuring these button's layout parameter
		LinearLayout.LayoutParams btnLayoutParams = 
				new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT);
		btnLayoutParams.setMargins(0, 0, 0, 0);
		btnLayoutParams.weight = 1;
		btnLayoutParams.gravity = Gravity.CENTER;

		
		// Adding those buttons to tools bar
		toolBar.addView(this.backBtn, btnLayoutParams);
		toolBar.addView(this.forwardBtn, btnLayoutParams);
		toolBar.addView(this.refreshBtn, btnLayoutParams);
		toolBar.addView(this.jumpoutBtn, btnLayoutParams);
		toolBar.addView(this.quitBtn, btnLayoutParams);
		
		this.rootLayout.addView(toolBar, toolBarLayoutParams);
		
		this.webview = new EmbedBrowserWebView(this);
		this.webview.setId(ID_WEBVIEW);
		RelativeLayout.LayoutParams webviewLayoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
						LayoutParams.FILL_PARENT);
		
		webviewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The WebView fills all the space above the toolbar.
		webviewLayoutParams.addRule(RelativeLayout.ABOVE, ID_TOOLBAR);
		this.rootLayout.addView(this.webview, webviewLayoutParams);
		

		this.loadingHint = new LinearLayout(this);
		
		RelativeLayout.LayoutParams loadingHintLayoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
						LayoutParams.FILL_PARENT);
		loadingHintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		loadingHintLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		this.loadingProgress = new ProgressBar(this, null, 
				android.R.attr.progressBarStyleHorizontal);
		// Height 5 is in pixels, giving a thin bar along the top edge.
		LinearLayout.LayoutParams loadingProgressLayoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 5);
		
		loadingProgressLayoutParams.gravity = Gravity.TOP;
		this.loadingHint.addView(this.loadingProgress, loadingProgressLayoutParams);
		
		// 初始时隐藏Loading提示框
		this.loadingHint.setVisibility(View.GONE);
		// For local pages the overlay is never attached, so making it visible later shows nothing.
		if(!this.isLocalResource()) {
			this.rootLayout.addView(this.loadingHint, loadingHintLayoutParams);
		}
		
		// Setting the content view
		setContentView(this.rootLayout, rootLayoutParams);
	}
	public String getUrl(){
		return url;
	}
	/**
	 * 初始化WebView配置
	 */
	private void initWebViewConfiguration() {
		// The manager is created for every page, even when it is not exposed to JavaScript, and
		// onDestroy always releases it.
		this.jsInterfaceManager = new EmbedBrowserJSInterfaceManager(this, this.webview);
		// Only the SDK's own app wall, local or online, gets the bridge.
		if (this.isLocalResource() || this.url.startsWith(CurtainAd._onLineDirectUrl)) {
			this.webview.addJavascriptInterface(this.jsInterfaceManager, "SDKJSInterface");
		}
		
		EmbedBrowserWebViewClient webClient = new EmbedBrowserWebViewClient(
						         EmbedBrowserActivity.this);
		// The client is given the start URL before it is installed.
		webClient.initUrl = this.url;
		this.webview.setWebViewClient(webClient );
        
		this.webview.setWebChromeClient(
					new EmbedBrowserWebChromeClient(EmbedBrowserActivity.this));
		
		this.webview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				UtilTools.debugLog(LOG_TAG, "Webview Start Download:" + url);

				// A pending AppDetails wins: the URL the page requested becomes its download URL,
				// its jump URL is cleared, and the field is nulled so only this download uses it.
				if (mAppDetails != null) {
					Downloader downloader = Downloader.getDownLoader(EmbedBrowserActivity.this);
					mAppDetails.setJumpUrl("");
					mAppDetails.setDownloadUrl(url);
					
					downloader.download(mAppDetails);
					mAppDetails = null;
				} else {							
					try {			
						// Otherwise the system DownloadManager fetches the file and lists it in
						// the Downloads UI.
						final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						Request request = new Request(
								Uri.parse(url));
						
						request.setVisibleInDownloadsUi(true);
						
						// Header prefix stripped, then the last path segment kept: "attachment;
						// filename=dir/app.apk" gives "dir/app.apk", then "app.apk". A null header
						// gives "".
						String fileName = lastPathSegment(contentDisposition == null ? "" : contentDisposition.replaceFirst("attachment; filename=", ""));
						if (fileName.isEmpty()) {
							Pattern p = Pattern.compile("(http:\\/\\/\\S*\\/)(([A-Za-z0-9_\\(\\)\\-\\.])*.apk)(\\S*)");
							Matcher m = p.matcher(url);
							if (m.find()) {
								fileName = m.group(2);
								// 是空的，获取url中的名称
							}
						}
						// With no name, no destination is set and DownloadManager chooses its
						// default location.
						if (!fileName.isEmpty())  {
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);	
						}		
						request.setVisibleInDownloadsUi(true);
	
		                // The receiver built below captures this id to recognise its own download.
		                final long downloadId = downloadManager.enqueue(request);		                
			 
						// If a receiver is already waiting, no new one is made, and only the
						// download id that receiver captured gets the open-on-complete step.
						if (completeReceiver == null) {
							// Opens the downloaded package once the download finishes
							class CompleteReceiver extends BroadcastReceiver {
								@Override
								public void onReceive(Context context, Intent intent) {
									String action = intent.getAction();
									// Another download's end leaves the receiver waiting for this one.
									if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
										return;
									}
									// Looks up this download's row to check whether it finished
									// successfully.
									if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
										DownloadManager.Query query = new DownloadManager.Query();
										query.setFilterById(downloadId);
										Cursor c = downloadManager.query(query);
										if (c.moveToFirst()) {
											int columnIndex = c
													.getColumnIndex(DownloadManager.COLUMN_STATUS);
											// On success, opens the local file with a view intent
											// typed as an Android package, which hands it to the
											// package installer.
											if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
												String file = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));  
												
												Intent fileIntent = new Intent();
												fileIntent.setAction(Intent.ACTION_VIEW);
												fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
												fileIntent.setType("application/vnd.android.package-archive");
												fileIntent.setData(Uri.parse(file));
												// setType and setData each clear the other, so
												// setDataAndType is what leaves both the file URI
												// and the MIME type set.
												fileIntent.setDataAndType(Uri.parse(file), "application/vnd.android.package-archive");
												startActivity(fileIntent);		
											}
										}
										c.close();
										
									}
									// Runs once this receiver's download ends, successful or not,
									// so the next download can register a fresh receiver.
									getApplicationContext().unregisterReceiver(completeReceiver);
									completeReceiver = null;
								}
							}
							completeReceiver = new CompleteReceiver();
							getApplicationContext().registerReceiver(
									completeReceiver,
									new IntentFilter(
											DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						}
					} catch (Exception e) {
						// If enqueueing fails, the URL is handed to an external app instead.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						// When the WebView has no history either way, nothing would remain to
						// show, so the screen closes.
						if (!webview.canGoBack() && !webview.canGoForward()) {
							finish();
						}
					}
				}
				
			}
			
		});
	}
	
	private void bindButtonEvent() {
		this.backBtn.setOnClickListener(this);
		this.backBtn.setOnTouchListener(this);
		this.forwardBtn.setOnClickListener(this);
		this.forwardBtn.setOnTouchListener(this);
		this.refreshBtn.setOnClickListener(this);
		this.refreshBtn.setOnTouchListener(this);
		this.jumpoutBtn.setOnClickListener(this);
		this.jumpoutBtn.setOnTouchListener(this);
		this.quitBtn.setOnClickListener(this);
		this.quitBtn.setOnTouchListener(this);
	}
	
	/**
	 * 装载URL
	 * @param url 待装载的URL
	 */
	public void loadUrl(WebView webView, String url) {
		// Null or blank URLs are ignored.
		if(this.webview != null && url != null && !"".equals(url.trim())) {
			this.webview.loadUrl(url);
		}
	}
	
	
	/**
	 * File.getName keeps the text after the last '/': "a/b.apk" gives "b.apk", "" gives "". The
	 * names "." and ".." come back as "", so no destination is set for them.
	 */
	private static String lastPathSegment(String name) {
		String base = new File(name).getName();
		if (".".equals(base) || "..".equals(base)) {
			return "";
		}
		return base;
	}
	
	private void clearWebView() { 
		if(this.webview != null) { 
			// 停止加载并清理缓存
			this.webview.stopLoading();
			// Passing true also deletes the cached files on disk, not only the in-memory cache.
			this.webview.clearCache(true); 
		}
	}
	
	private boolean getLocalResourceFromHistory() {
		WebBackForwardList wbfl = this.webview.copyBackForwardList();
		for(int i=0; i<wbfl.getSize(); i++) {
			if(this.url.equals(wbfl.getItemAtIndex(i).getUrl())) {
				
			}
		}
		return true;
	}

	public boolean isLocalResource() {
		return URLUtil.isFileUrl(this.url); 
	}
	
	
	/**
	 * 监听Configuration改变事件
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	public void onClick(View v) {
		// Dispatches on the ids assigned in initEmbedBrowserUI; views with other ids do nothing.
		int viewId = v.getId();
		switch (viewId) {
			case ID_BACK_BTN:
				if(this.webview.canGoBack()) {
					this.webview.goBack();
				}
				break;
			case ID_FORWARD_BTN:
				if(this.webview.canGoForward()) {
					this.webview.goForward();
				}
				break;
			case ID_REFRESH_BTN:
				// Reload is done by loading the current URL again; nothing happens while no page
				// has a URL.
				String currentUrl = this.webview.getUrl();
				if(currentUrl != null && !"".equals(currentUrl)) {
					this.webview.loadUrl(currentUrl);
				}
				break;
			case ID_JUMPOUT_BTN:
				// Opens the current page in an external app through a view intent; any parse or
				// launch failure is only logged.
				if(this.webview != null && this.webview.getUrl() != null && !this.webview.getUrl().trim().equals("")) {
					try {
						Uri intentUri = Uri.parse(this.webview.getUrl().trim());
						if(intentUri!= null) {
							Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
							this.startActivity(intent);
						}
					} catch(Exception ex) {
						UtilTools.debugLog("URL异常: " + ex.getMessage());
					}
				}
				break;
			case ID_QUIT_BTN:
				this.finish();
				break;
		}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gives a highlight colour while pressed and restores transparency on release or an
		// outside touch.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(v instanceof ImageView) {
				v.setBackgroundColor(Color.rgb(175, 224, 245));
			}
		} else if(event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			if(v instanceof ImageView) {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		// Returning false leaves the event unconsumed, so onClick still fires for the same tap.
		return false;
	}
	
	public WebView getView (){
		return webview;
	}
	public ImageView getBackBtn(){
		return backBtn;
	}
	public ImageView getForwardBtn(){
		return forwardBtn;
	}
	public LinearLayout getLoadingHint(){
		return loadingHint;
	}
	
	/**
	 * Stores the details statically; the next download any WebView starts consumes and clears
	 * them.
	 */
	public void setAppDetails(AppDetails appDetails) {
		mAppDetails = appDetails;
	}
}
