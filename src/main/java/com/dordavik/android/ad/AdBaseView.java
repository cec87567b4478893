/*
 * Runs an ad banner inside a WebView: once given a request, it waits on network state, makes sure
 * the AdMaster key file exists and is current, then loads the configured app URI into itself.
 * Control goes loadAd, then initNetworkListener, then the receiver callback, which either calls
 * verify or launchBanner. Page script reaches back through the JavaScript interface, whose
 * messages the Handler built in initAdView turns into listener callbacks, javascript: URL loads or
 * a relaunch. Listener methods are called by reflection, so failures there are only printed.
 * Messages sent before initAdView has run are dropped because the Handler is still null.
 */
package com.dordavik.android.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.iinmobi.adsdk.utils.StringUtils;
import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.exception.AdMasterAuthException;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.NetworkStateReceiver;
import com.dordavik.android.ad.util.UtilTools;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Represents an Ad SDK banner, which can be included in applications.
 * 
 * @see WebView
 */
public class AdBaseView extends WebView implements IAdView,IAd {
	static final String LOG_TAG = AdBaseView.class.getSimpleName();
	/**
	 * 0 is a Handler message code, while PUB_AUTH_FAILURE and NETWORK_CONNECTION_FAILURE are error
	 * codes passed to onAdFailedToLoad, so equal numbers in the two groups never collide.
	 */
	public static final int AD_SHOW_BANNER = 0;
	public static final int PUB_AUTH_FAILURE = 1;// Publish authentication
													// failure!
	public static final int NETWORK_CONNECTION_FAILURE = 2;// Network
															// unavailable
															// failure!

	/**
	 * Receive message from Javascript
	 */
	public static final int JS_INIT_LOAD = 20;// Init banner resource.
	/**
	 * Codes 21 to 26 are the what values the Handler switch dispatches; a JS_CALL_FUNC message
	 * must carry the javascript: URL string in obj.
	 */
	public static final int JS_CALL_FUNC = 21;// To call javascript function.
	public static final int AD_ON_PLAY = 22;// Notify web content on playing progress.
	public static final int AD_LOADED = 23;// Detect ad resource has been loaded.
	public static final int AD_CLICKED = 24;// Detect ad resource has been clicked.
	public static final int CONFIG_ON_LOADED = 25;// Load configuration Successful
	public static final int AD_CLOSED = 26;// Close Ad View


	/**
	 * Stays 1 only until a constructor reads the real density; the size getters use it to convert
	 * between density units and pixels.
	 */
	protected float deviceDensity = 1;
	protected Activity mActivity;
	protected Context mContext;
	protected AdMasterService mAdMasterService;
	protected AdListener mAdListener;
	protected JSInterface mJsInterface;
	protected AdSize mAdSize;
	/**
	 * Defaults of 480 by 800 stay until setMaterialSize overwrites them.
	 */
	protected int materialActuallyWidth = 480;
	protected int materialActuallyHeight = 800;
	/**
	 * Set by adBannerLoaded, and by adBannerOnPlay when a listener is present; show() only makes
	 * the view visible once this is true.
	 */
	protected boolean isLoaded = false;

	@SuppressLint("HandlerLeak")
	private Handler m_handler;
	private String m_ua;
	private AdRequest m_request;

	private IntentFilter mNetworkStateChangedFilter;
	/**
	 * Recreated on every loadAd; the previous instance is unbound first so two receivers never
	 * drive the same view.
	 */
	private NetworkStateReceiver mNetworkStateIntentReceiver;
	
	/**
	 * The constructor to {@link AdBaseView}
	 * 
	 * @see android.webkit.WebView
	 * @param adSize
	 *            The {@link AdSize} size parameter.
	 * */
	public AdBaseView(Activity activity, AdSize adSize) {
		super(activity);
		this.mActivity = activity;
		this.mContext = this.mActivity;
		this.mAdSize = adSize;
		this.deviceDensity = DeviceInfoManager.getTheManager().getDensity(
				getContext());
	}

	/**
	 * mAdSize stays null here, so getAdWidth and getAdHeight fall back to sizes derived from the
	 * screen width. Loading starts only when loadAd is called.
	 */
	public AdBaseView(Activity activity) {
		super(activity);
		this.mActivity = activity;
		this.mContext = this.mActivity;
		this.deviceDensity = DeviceInfoManager.getTheManager().getDensity(
				getContext());
	}

	public AdBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 // Inflating this view with a context that is not an Activity throws ClassCastException at
		 // this cast.
		 this.mActivity = (Activity) context;
		 this.mContext = this.mActivity;
		 this.deviceDensity = DeviceInfoManager.getTheManager().getDensity(getContext());
		 
		 if (attrs != null) {
			 // Attributes are read from the namespace fixed in getParamString; passing required
			 // only adds a log line when the attribute is missing.
			 String adSizeStr = getParamString("adSize", mContext, attrs, true);
			 if(!StringUtils.isEmpty(adSizeStr)) {
				 this.mAdSize = AdSize.createAdSize(adSizeStr);
			 }
			 
			 String adPubStr = getParamString("adPub", mContext, attrs, true);
			 if(!StringUtils.isEmpty(adPubStr)) {
				 m_request = new AdRequest();
				 m_request.setPub(adPubStr);
				 // When adPub is given in XML, loading starts from inside the constructor, before
				 // the caller can set a listener, so early callbacks find mAdListener null.
				 loadAd(m_request);
			 }
	     }
	}

	/**
	 * Returns an {@link AdRequest} that can be used to request additional
	 * information about this {@link AdBaseView}.
	 * 
	 * @return the {@link AdRequest} that was used (or will be used) to load
	 *         this {@link AdBaseView}.
	 */
	public AdRequest getAdRequest() {
		return m_request;
	}

	/**
	 * Get the {@link AdListener} of {@link AdBaseView}.
	 * 
	 * @return AdListener or null.
	 */
	public AdListener getAdListener() {
		return mAdListener;
	}

	@Override
	public void destroy() {
		// Unbinding before super.destroy stops network callbacks from reaching a WebView that is
		// being torn down.
		if (mNetworkStateIntentReceiver != null) {
			mNetworkStateIntentReceiver.unbind(getContext());
		}
		super.destroy();
	}
	
	/**
	 * This is a way to detection network states changed.
	 */
	protected void initNetworkListener() {
		// Requires mAdMasterService to be set, which loadAd does first. The receiver is built and
		// bound before initAdView runs, and initAdView then installs the clients, settings and
		// Handler.
		this.m_ua = getSettings().getUserAgentString();
		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter
				.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkStateIntentReceiver = new NetworkStateReceiver();
		mNetworkStateIntentReceiver.checkConnectionOnDemand(getContext());
		mNetworkStateIntentReceiver
				.setOnNetworkAvailableListener(new NetworkStateReceiver.OnNetworkAvailableListener() {
					// With no key file, or an expired one, verify is called; otherwise the banner
					// launches at once. Any exception, including the ones launchBanner throws,
					// reports PUB_AUTH_FAILURE (1).
					public void onNetworkAvailable() {
						UtilTools.debugLog(LOG_TAG, "Network is available");
						try {
							File keyfile = mAdMasterService.checkVerifyFile();
							if (!keyfile.exists()
									|| mAdMasterService.isExpire()) {
								mAdMasterService.verify();
							} else {
								UtilTools
										.debugLog(LOG_TAG,
												"Network is available and AdMaster keyfile is exists...");
								launchBanner();
							}
							// Reached only when nothing above threw, so after one successful pass
							// later connectivity changes no longer relaunch the banner.
							mNetworkStateIntentReceiver.unbind(getContext());
						} catch (AdMasterAuthException e1) {
							adLoadFailure(PUB_AUTH_FAILURE);
						} catch (Exception e) {
							adLoadFailure(PUB_AUTH_FAILURE);
						}
					}

					public void onNetworkUnavailable() {
						UtilTools
								.debugLog(LOG_TAG,
										"Network is unavailable, Waiting...");

						// Offline, the banner launches only when a key file already exists;
						// without one nothing happens here and the view waits for a later
						// onNetworkAvailable.
						try {
							File keyfile = mAdMasterService.checkVerifyFile();
							if (keyfile.exists()) {
								UtilTools
										.toast(mContext,
												"Network is unavailable but the Ad Master key file is exists...");
								launchBanner();
							}
						} catch (Exception e1) {
							UtilTools.debugLog("", e1.toString());
							adLoadFailure(PUB_AUTH_FAILURE);
						}
					}
				});
		mNetworkStateIntentReceiver.bind(getContext());

		initAdView();
	}
	
	public float getDensity() {
		return deviceDensity;
	}
	
	public String getUA() {
		return this.m_ua;
	}
	
	/**
	 * Sends a message to the handler.
	 * 
	 * @param msg
	 *            The message to send to handler.
	 */
	public void SendMessage(int msg) {
		// Message.obtain takes a pooled Message aimed at m_handler, so handling happens on the
		// Handler's thread whatever thread calls this.
		if (this.m_handler != null) {
			Message m = Message.obtain(this.m_handler, msg);
			this.m_handler.sendMessage(m);
		}
	}
	/**
	 * For JS_CALL_FUNC, paramObj must be non-null because the handler calls toString on it.
	 */
	public void SendMessageWithObj(int msg, Object paramObj) {
		if (this.m_handler != null) {
			Message m = Message.obtain(this.m_handler, msg, paramObj);
			this.m_handler.sendMessage(m);
		}
	}
	
	public void setAdListener(AdListener adListener) {
		this.mAdListener = adListener;
	}

	
	public void loadAd(AdRequest adRequest) {
		// Each call builds a new AdMasterService and reruns initNetworkListener, which also reruns
		// initAdView and so replaces the clients, JavaScript interface and Handler.
		this.m_request = adRequest;
		mAdMasterService = new AdMasterService(mContext, this);
		if (mNetworkStateIntentReceiver != null) {
			mNetworkStateIntentReceiver.unbind(getContext());
		}
		initNetworkListener();
	}
	
	public boolean isNetworkAvailable() {
		// Requires loadAd to have run, because the receiver is null before that.
		return this.mNetworkStateIntentReceiver.hasConnection();
	}
	
	public void launchBanner() throws Exception {
		// The shared config singleton is given this view's AdMasterService before loadConfig, so
		// the config is loaded through it.
		AdSDKConfig sdkConfig = AdSDKConfig.getInstance();
		
		sdkConfig.setAdMaster(mAdMasterService);
		if(!sdkConfig.loadConfig()) {
			throw new Exception("No configuration...");
		}
		
		// An empty default means a missing APP_URI key also lands in the exception below. Both
		// throws in this method are plain Exceptions, which every caller maps to PUB_AUTH_FAILURE.
		String appUrl = sdkConfig.getConfig(AdSDKConfig.ConfigKey.APP_URI, "");
		if(StringUtils.isEmpty(appUrl)) {
			throw new Exception("Network unavailable...");
		}
		
		Uri host = Uri.parse(appUrl);
		this.loadUrl(host.toString());
	
		UtilTools.debugLog(LOG_TAG,
				"Ad Master Launch from " + host.toString());
	}
	
	/**
	 * Get XML parameters.
	 */
	private String getParamString(String attr, Context context,
			AttributeSet attrs, boolean required) {
		String url = "http://schemas.android.com/apk/com.dordavik.android.ad";
		// Returns null when the attribute is absent; values that are not @string references come
		// back unchanged.
		String r = attrs.getAttributeValue(url, attr);
		if (r != null) {
			String packageName = context.getPackageName();
			// If reference to resource
			if (r.matches("^@([^:]+)\\:(.*)$")) {
				// For "@android:string/ok" the package becomes "android" and the next line turns r
				// into "@string/ok", which is then looked up as "android:string/ok".
				packageName = r.replaceFirst("^@([^:]+)\\:(.*)$", "$1");
				r = r.replaceFirst("^@([^:]+)\\:(.*)$", "@$2");
			}

			if (r.startsWith("@string/")) {
				// Get resource reference
				String resourceName = r.substring("@string/".length());
				TypedValue tv = new TypedValue();
				try {
					getResources().getValue(
							packageName + ":string/" + resourceName, tv, true);
				} catch (Resources.NotFoundException e) {
					UtilTools
							.debugLog("Could not find resource for " + attr
									+ ": " + r);
				}
				// When the lookup failed, tv.string is still null and r is returned as the raw
				// "@string/name" text.
				if (tv.string != null) {
					r = tv.string.toString();
				} else {
					UtilTools.debugLog("Resource " + attr
							+ " was not a string: " + tv);
				}
			}
		}
		if (required && r == null)
			UtilTools
					.debugLog("Required XML attribute \"" + attr + "\" missing");
		return r;
	}

	/**
	 * Set parameters to initialize the {@link AdBaseView}.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void initAdView() {
		getSettings().setJavaScriptEnabled(true);

		// Set adview container status. 
		setVisibility(GONE);

		// Set scroll bar enable or disable.
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		// Set the web view client and the UI for Javascript
		// alerts,
		// confirms and prompts. Here, we instantiate our
		// custom client.
		setWebViewClient(new AdWebViewClient());
		setWebChromeClient(new AdWebChromeClient());

		// Set the activity and the Web view to support file download
		// functionality.
		setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				UtilTools.debugLog(LOG_TAG,
						"Downloader starts from link what is " + url);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Hands the download URL to whichever activity handles ACTION_VIEW; if none does,
				// startActivity throws ActivityNotFoundException.
				getContext().startActivity(intent);
			}
		});

		// Enable DOM storage.
		getSettings().setDomStorageEnabled(true);

		final String appCachePath = getContext().getCacheDir()
				.getAbsolutePath();

		// getDir creates the directory if needed, in app-private storage under a name Android
		// prefixes with "app_".
		String dbPath = mContext.getApplicationContext()
				.getDir("database", Context.MODE_PRIVATE).getPath();
		UtilTools.debugLog(LOG_TAG, "Webview Database Path:" + dbPath);

		getSettings().setDatabaseEnabled(true);
		getSettings().setDatabasePath(dbPath);
		getSettings().setAllowFileAccess(false);
		getSettings().setAppCacheEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MiB cap.
		getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		getSettings().setAppCachePath(appCachePath);

		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setLoadWithOverviewMode(true);

		mJsInterface = new JSInterface(mActivity, this);
		// Page scripts reach mJsInterface through the global name SDKJSInterface; that object
		// feeds codes back through SendMessage.
		this.addJavascriptInterface(mJsInterface, "SDKJSInterface");

		// The no-argument Handler binds to the current thread's Looper, so initAdView must run on
		// a Looper thread, normally the main one. JS_INIT_LOAD and unknown codes fall through the
		// switch and are ignored.
		m_handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case AD_SHOW_BANNER:
					adBannerShow();
					break;
				case JS_CALL_FUNC:
					// A null obj throws NullPointerException here, inside the message loop.
					String callFunc = msg.obj.toString();
					if (!StringUtils.isEmpty(callFunc)) {
						UtilTools.debugLog("Launch Javascript call "
								+ callFunc);
						loadUrl(callFunc);
					}
					break;
				case AD_ON_PLAY:
					adBannerOnPlay(msg);
					break;
				case AD_LOADED:
					adBannerLoaded();
					break;
				case AD_CLICKED:
					adBannerClicked(msg);
					break;
				case CONFIG_ON_LOADED:
					try {
						// Reaching CONFIG_ON_LOADED relaunches through the same path as a valid
						// key file; failure reports code 1.
						launchBanner();
					} catch (Exception e) {
						e.printStackTrace();
						adLoadFailure(PUB_AUTH_FAILURE);
					}
					break;
				case AD_CLOSED:
					adOnClosed();
					break;
				}
			}
		};
	}
	
	public void setMaterialSize(int width, int height) {
		UtilTools.debugLog("Material Size:[" + width + "," + height + "]");
		// Replacing mAdSize makes getAdWidth and getAdHeight report these values from now on.
		this.mAdSize = new AdSize(width, height);
		this.materialActuallyWidth = width;
		this.materialActuallyHeight = height;
	}
	
	public int getMaterialWidth() {
		return (mAdSize != null ? mAdSize.getWidth() : 0);
	}
	
	public int getMaterialHeight() {
		return (mAdSize != null ? mAdSize.getHeight() : 0);
	}
	
	public boolean isLoaded() {
		return this.isLoaded;
	}
	
	/**
	 * Uses the AdSize width when one is set; otherwise screen width over density, so a 1080-pixel
	 * screen at density 3.0 gives 360.
	 */
	public int getAdWidth() {
		int adWidth = 0;
		DeviceInfoManager device = DeviceInfoManager.getTheManager();

		if (mAdSize != null) {
			try {
				adWidth = mAdSize.getWidth();
			} catch (Exception e) {
				adWidth = (int) (device.getScreenWidth(getContext()) / deviceDensity);
			}
		} else {
			adWidth = (int) (device.getScreenWidth(getContext()) / deviceDensity);
		}
		return adWidth;
	}

	public int getViewWidth() {
		// Converts back to pixels: 360 at density 3.0 gives 1080.
		return (int) (getAdWidth() * deviceDensity);
	}

	public int getAdHeight() {
		int adHeight = 0;

		if (mAdSize != null) {
			try {
				adHeight = mAdSize.getHeight();
			} catch (Exception e) {
				// getViewWidth() / 6 is integer division before the float division: 1080 / 6 =
				// 180, then 180 / 3.0 = 60.
				adHeight = (int) (getViewWidth() / 6 / deviceDensity);
			}
		} else {
			adHeight = (int) (getViewWidth() / 6 / deviceDensity);
		}
		return adHeight;
	}

	public int getViewHeight() {
		// 60 at density 3.0 gives 180 pixels.
		return (int) (getAdHeight() * deviceDensity);
	}

	public void show() {
		// onAdOpened fires below even when the view stays hidden because nothing has loaded yet.
		if(isLoaded) {
			this.setVisibility(VISIBLE);
		}
		adBannerShow();
	}

	public void hide() {
		this.setVisibility(GONE);
	}

	/**
	 * Call back function for {@link AdListener} to processing banner has been
	 * clicked.
	 * 
	 * @param msg
	 * 
	 * @see AdListener
	 * */
	private void adBannerClicked(Message msg) {
		if (mAdListener != null) {
			Class<AdListener> ListenerClass = AdListener.class;
			Method onAdClickedMethod = null;
			try {
				// getDeclaredMethod finds the method on AdListener itself, and invoke then
				// dispatches to the subclass override. Exceptions thrown by the listener arrive
				// wrapped in InvocationTargetException and are only printed, so they never escape
				// into the Handler.
				onAdClickedMethod = ListenerClass.getDeclaredMethod(
						"onAdClicked", Message.class);
				onAdClickedMethod.setAccessible(true);
				try {
					onAdClickedMethod.invoke(mAdListener, msg);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Call back function for {@link AdListener} to processing banner has been
	 * play.
	 * 
	 * @param msg
	 * 
	 * @see AdListener
	 * */
	private void adBannerOnPlay(Message msg) {
		if (mAdListener != null) {
			Class<AdListener> ListenerClass = AdListener.class;
			Method onAdPlayMethod = null;
			try {
				onAdPlayMethod = ListenerClass.getDeclaredMethod("onAdPlay",
						Message.class);
				onAdPlayMethod.setAccessible(true);
				try {
					onAdPlayMethod.invoke(mAdListener, msg);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			// isLoaded is set only inside the listener check, so without a listener a play message
			// does not mark the banner loaded.
			isLoaded = true;
		}
	}

	/**
	 * Call back function for {@link AdListener} to processing banner has been
	 * displayed.
	 * 
	 * @see AdListener
	 * */
	private void adBannerShow() {
		if (mAdListener != null) {
			Class<AdListener> ListenerClass = AdListener.class;
			Method onAdOpenedMethod = null;
			try {
				onAdOpenedMethod = ListenerClass.getDeclaredMethod("onAdOpened");
				onAdOpenedMethod.setAccessible(true);
				try {
					onAdOpenedMethod.invoke(mAdListener);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Call back function for {@link AdListener} to processing banner has been
	 * loaded.
	 * 
	 * @see AdListener
	 * */
	private void adBannerLoaded() {
		isLoaded = true;
		// With no listener the view reveals itself; with one, the listener is left to call show,
		// as simpleShow's listener does.
		if (mAdListener == null) {
			show();
		} else {
			Class<AdListener> ListenerClass = AdListener.class;
			Method onAdLoadedMethod = null;
			UtilTools.toast(mContext, "Ad is Loaded.");
			try {
				onAdLoadedMethod = ListenerClass
						.getDeclaredMethod("onAdLoaded");
				onAdLoadedMethod.setAccessible(true);
				try {
					onAdLoadedMethod.invoke(mAdListener);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Call back function for {@link AdListener} to processing banner has been
	 * request failed.
	 * 
	 * @param errorCode
	 *            Failure reason code.
	 * @see AdListener
	 * */
	private void adLoadFailure(int errorCode) {
		if (mAdListener != null) {
			Class<AdListener> listenerClass = AdListener.class;
			Method onAdFailedToLoadMethod = null;
			// The toast is shown only when a listener is registered.
			UtilTools.toast(mContext, "Ad is Load in failure.");
			try {
				onAdFailedToLoadMethod = listenerClass.getDeclaredMethod(
						"onAdFailedToLoad", int.class);
				onAdFailedToLoadMethod.setAccessible(true);
				try {
					onAdFailedToLoadMethod.invoke(mAdListener, errorCode);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Call back function for {@link AdListener} on dismiss the banner.
	 * 
	 * @see AdListener
	 * */
	private void adOnClosed() {
		// Only forwards the event; the view is neither hidden nor destroyed here.
		if (mAdListener != null) {
			Class<AdListener> ListenerClass = AdListener.class;
			Method onAdClosedMethod = null;
			try {
				onAdClosedMethod = ListenerClass.getDeclaredMethod("onAdClosed");
				onAdClosedMethod.setAccessible(true);
				try {
					onAdClosedMethod.invoke(mAdListener);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebinds the network state receiver and asks the web content to start
	 * the ad.
	 * 
	 **/
	public void resume() {
		UtilTools.debugLog(LOG_TAG, "resume");
		// The sequence ends with the receiver bound. The startAd call then goes through the
		// Handler, so it is dropped if initAdView has not run.
		if (mNetworkStateIntentReceiver != null) {
			mNetworkStateIntentReceiver.bind(getContext());
			mNetworkStateIntentReceiver.unbind(getContext());
			mNetworkStateIntentReceiver.bind(getContext());
		}
		String callFunc = "javascript:startAd()";
		SendMessageWithObj(JS_CALL_FUNC, callFunc);
	}

	/**
	 * Releases the network state receiver and asks the web content to stop
	 * the ad.
	 * 
	 **/
	public void pause() {
		UtilTools.debugLog(LOG_TAG, "pause");
		// The sequence ends with the receiver unbound, and the page's stopAd is queued the same
		// way as startAd in resume.
		if (mNetworkStateIntentReceiver != null) {
			mNetworkStateIntentReceiver.bind(getContext());
			mNetworkStateIntentReceiver.unbind(getContext());
			mNetworkStateIntentReceiver.unbind(getContext());
		}
		String callFunc = "javascript:stopAd()";
		SendMessageWithObj(JS_CALL_FUNC, callFunc);
	}

	public static IAdView simpleShow(final Activity activity, final String pub,
			final int gravity, final Point offset) {
		// No AdSize is given, so the popup size comes from the screen-width fallback, with a
		// height of one sixth of the width.
		final AdBaseView adView = new AdBaseView(activity);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();

				// The popup wraps the view at its pixel size, as computed by getViewWidth and
				// getViewHeight.
				final PopupWindow popupWindow = new PopupWindow(adView,
						adView.getViewWidth(), adView.getViewHeight());
				popupWindow.setBackgroundDrawable(new BitmapDrawable());

				// The no-argument Handler binds to the thread calling onAdLoaded, which is the
				// Handler thread. Any exception while showing the popup is swallowed, so a failed
				// show leaves no trace.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						try {
							View parent = activity
									.getWindow()
									.getDecorView()
									.getRootView();
							popupWindow.showAtLocation(parent, gravity,
									offset.x, offset.y);
							adView.show();
							adView.setVisibility(View.VISIBLE);
						} catch (Exception e) {
						}
					}
				}, 100L);

				UtilTools.debugLog(LOG_TAG, "The Ad on loaded in callback");
			}

			@Override
			public void onAdPlay(Message msg) {
				UtilTools.debugLog(LOG_TAG, "The Ad on play callback");
				super.onAdPlay(msg);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				UtilTools.toast(adView.getContext(), "Load Ad failed...");
			}

			@Override
			public void onAdClicked(Message msg) {
				// Does not call super, so only the log line runs for clicks.
				UtilTools.debugLog(LOG_TAG, "The Ad on clicked callback");
			}
		});

		AdRequest adRequest = new AdRequest();
		adRequest.setPub(pub);
		adView.loadAd(adRequest);

		// Returned at once, before loading finishes; the popup appears only after onAdLoaded.
		return adView;
	}
}
