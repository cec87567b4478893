/*
 * Shows an ad once an app wall has been preloaded. loadAd stores the request and starts a network
 * listener. When a verify file exists, and while online has not expired, launchBanner binds
 * AppwallService, whose connection reads URIs from AdSDKConfig and starts a preload. When the
 * preload reports that it has loaded, show either reveals the caller's custom view, whose click
 * opens a local page in EmbedBrowserActivity, or binds MysteriousAdService and hands it the
 * request, activity and counter. hide tears that binding down and sets isLocked once the service
 * reports a click, and while isLocked is true show does nothing.
 */
package com.dordavik.android.ad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.exception.AdMasterAuthException;
import com.dordavik.android.ad.service.AppwallService;
import com.dordavik.android.ad.service.MysteriousAdService;
import com.dordavik.android.ad.util.DeviceInfoManager;
import com.dordavik.android.ad.util.NetworkStateReceiver;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.embedbrowser.EmbedBrowserActivity;

import java.io.File;

public class MysteriousAd implements IAd,View.OnClickListener{

	private static final String LOG_TAG = MysteriousAd.class.getSimpleName();
	private NetworkStateReceiver mNetworkStateIntentReceiver ;
	/**
	 * Counter from the last onAppwallLoaded call; it is copied into the ad service when that
	 * binding connects.
	 */
	private int counterDiff = 0;
	private AdListener mAdListener;
	private AdRequest mAdRequest;
	private Handler mHandler ;
	private AdMasterService mAdMasterService;
    /**
     * hide queries checkIsClicked only while this is false, so once it becomes true nothing in
     * this class sets it back. It is public, so callers can also change it.
     */
    public boolean isLocked = false;
    private View mCustomMysteriousAdView;
    private Runnable updateThread;

	/**
	 * Non-null only from the ad service connecting until hide clears it; show binds only while it
	 * is null.
	 */
	private MysteriousAdService.MysteriousAdServiceBinder mServiceBinder = null;
    private AppwallService.AppwallServiceBinder mAppwallLoaderBinder = null;

	private Activity mActivity; 
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder arrives asynchronously after bindService in show, so the request,
			// activity and counter are pushed here rather than at bind time.
			mServiceBinder = (MysteriousAdService.MysteriousAdServiceBinder) service;
            MysteriousAd.this.mServiceBinder.setAdRequest(mAdRequest);
			MysteriousAd.this.mServiceBinder.setActivity(mActivity);
			MysteriousAd.this.mServiceBinder.setCounter(counterDiff);
		}
	};


    private ServiceConnection appwallConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AdSDKConfig sdkConfig = AdSDKConfig.getInstance();
            sdkConfig.setAdMaster(mAdMasterService);

            // If the config does not load, nothing is stored or preloaded, so mAppwallLoaderBinder
            // stays null and show does nothing.
            if(sdkConfig.loadConfig()){

                String directUrl = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_WALL_URI, "");
                String jsDataDirectUrl = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_WALL_DATA_URI, "");
                String jsDirectUrl = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_WALL_JS_URI, "");
                String cssDirectUrl = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_WALL_CSS_URI, "");
                String manifestAppcacheResoure = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_MANIFEST_CACHE, "");
                mAppwallLoaderBinder = (AppwallService.AppwallServiceBinder) service;

            // As soon as the preload finishes, the listener stores the counter that the ad service
            // later receives and then calls show.
            mAppwallLoaderBinder.setListener(new AdListener(){
                @Override
                public void onAppwallLoaded(int counter) {
                    super.onAppwallLoaded(counter);
                    counterDiff = counter;
                    UtilTools.debugLog("Appwall Service Loaded");
                    MysteriousAd.this.show();
                }
            });

                // The publisher id is appended to every URI except the CSS one: for a pub of abc,
                // a configured URI u becomes u?pub=abc, while the CSS URI only gets ?sdk. This
                // relies on loadAd having set mAdRequest.
                mAppwallLoaderBinder.preload( manifestAppcacheResoure.concat("?pub=").concat(mAdRequest.getPub()),
                                        directUrl.concat("?pub=").concat(mAdRequest.getPub()),
                                        jsDataDirectUrl.concat("?pub=").concat(mAdRequest.getPub()),
                                        jsDirectUrl.concat("?pub=").concat(mAdRequest.getPub()),
                                        cssDirectUrl.concat("?sdk"));
            }
        }
    };

    public MysteriousAd(Activity context){
        mActivity = context;
        mAdMasterService = new AdMasterService(mActivity , this);
        initHandler();
    }

	/**
	 * With a custom view, show only reveals this view. updateThread is created only here, and show
	 * uses it only when the view is non-null.
	 */
	public MysteriousAd(Activity context,View mysteriousAdView){
        mCustomMysteriousAdView = mysteriousAdView;
        updateThread = new Runnable() {
            @Override
            public void run() {
                mCustomMysteriousAdView.setVisibility(View.VISIBLE);
            }
        };
		mActivity = context;
		mAdMasterService = new AdMasterService(mActivity , this);
		initHandler();
	}
	
	/**
	 * Handler that runs launchBanner when CONFIG_ON_LOADED is posted through SendMessage. Exceptions are
	 * printed so they do not reach the looper.
	 */
	private void initHandler(){
    	
		// new Handler() with no looper argument takes the looper of the constructing thread, so
		// the constructors must run on a thread that has one, and launchBanner then runs on that
		// thread.
		mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg)
            {
           	switch(msg.what)
        		{
            		case AdBaseView.CONFIG_ON_LOADED:
            		    try {
                            launchBanner();
            		    }catch (Exception e){
            		        e.printStackTrace();
            		    }
                    break;
					default: break;
				}
            }
        };
		
	}
	
	@Override
	public boolean isNetworkAvailable() {
		// Valid only after loadAd, which creates the receiver; before that the field is null.
		return mNetworkStateIntentReceiver.hasConnection();
	}

	@Override
	public void loadAd(AdRequest adRequest) {
		mAdRequest = adRequest;
		initNetworkListener();
	}

	@Override
	public AdRequest getAdRequest() {
		return mAdRequest;
	}

	@Override
	public void SendMessage(int msg) {
		
		
		// Without a handler the message is dropped silently.
		if(mHandler != null){
			Message message = Message.obtain(mHandler,msg); 
			mHandler.sendMessage( message );
		}
	}
	
	@Override
	public void SendMessageWithObj(int msg,Object paramObj) {
		
		
		if(mHandler != null){
			Message message = Message.obtain(mHandler,msg,paramObj); 
			mHandler.sendMessage( message );
		}
	}
	
	@Override
	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	@Override
	public void launchBanner() {
        AdSDKConfig sdkConfig = AdSDKConfig.getInstance();
        // Sets the master service on the shared config before binding, the same step appwallConn
        // repeats before loadConfig.
        sdkConfig.setAdMaster(mAdMasterService);
		Intent appwallLoader = new Intent(mActivity,AppwallService.class);
		// BIND_AUTO_CREATE creates the service if needed, and the work continues in
		// appwallConn.onServiceConnected. Each call binds again with the same connection.
		mActivity.bindService(appwallLoader, appwallConn, Activity.BIND_AUTO_CREATE);
	}

	

	/*
	 *(non-Javadoc)
	 * @see com.dordavik.android.ad.IAd#show()
	 */
	@Override
	public void show() {
        // check is Appwall download completed
        if(mAppwallLoaderBinder != null && mAppwallLoaderBinder.isLoaded() && this.mServiceBinder == null && !isLocked){
            // A custom view is only made visible on the UI thread. hide() clears its click
            // listener and hides it again.
            if(mCustomMysteriousAdView != null){
                mCustomMysteriousAdView.setOnClickListener(this);
                mActivity.runOnUiThread(updateThread);
            }else{
                // On this path conn fills in the binder when it connects; until then
                // mServiceBinder stays null.
                Intent mysterious = new Intent(mActivity, MysteriousAdService.class);
                mActivity.bindService(mysterious, conn, Activity.BIND_AUTO_CREATE);
            }
        }
	}

	/*
	 *(non-Javadoc)
	 * @see com.dordavik.android.ad.IAd#hide()
	 */
	@Override
	public void hide() {
        // The custom view and the service are cleaned up independently, so hide works with either
        // constructor and does nothing when neither is active.
        if(mCustomMysteriousAdView != null){
            mCustomMysteriousAdView.setOnClickListener(null);
            mCustomMysteriousAdView.setVisibility(View.GONE);
        }

        if( mServiceBinder != null ){
            if(isLocked == false){
                // The click state is read before close and unbind tear the binding down.
                isLocked = mServiceBinder.checkIsClicked();
            }
            mServiceBinder.close();
            mActivity.unbindService(conn);
            mActivity.stopService(new Intent(mActivity, MysteriousAdService.class));
            // Clearing the binder lets a later show bind again.
            mServiceBinder = null;
        }
	}


	protected void initNetworkListener(){

		UtilTools.debugLog( LOG_TAG , "Init Network Listener..." );

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	
		mNetworkStateIntentReceiver = new NetworkStateReceiver();
		mNetworkStateIntentReceiver.checkConnectionOnDemand( mActivity );
    	mNetworkStateIntentReceiver.setOnNetworkAvailableListener(new NetworkStateReceiver.OnNetworkAvailableListener() {
			
			@Override
			public void onNetworkUnavailable() {
    		
				UtilTools.debugLog( LOG_TAG , "Network is unavailable, Waiting..." );
    		
				try {
	    			
					// Any exception from the check, including a missing verify file, is reported
					// as load failure PUB_AUTH_FAILURE.
					File keyfile = mAdMasterService.checkVerifyFile();
	    			
					// While offline, an existing verify file is enough to launch; expiry is not
					// checked on this path.
					if(keyfile.exists()){
						launchBanner();
					}
					
				} catch (Exception e) {
					adLoadFailure(AdBaseView.PUB_AUTH_FAILURE);
				}
			}
			
			@Override
			public void onNetworkAvailable() {

				UtilTools.debugLog( LOG_TAG , "Network is available" );
					
				try {
	    			
					File keyfile = mAdMasterService.checkVerifyFile();
	    			
					// While online, a present and unexpired verify file launches directly;
					// otherwise verify is called instead.
					if(keyfile.exists() && !mAdMasterService.isExpire()){
						launchBanner();
					}else{
						mAdMasterService.verify();
					}

					// The receiver is unbound only when the launch or verify did not throw, so
					// after a failure it stays bound.
					mNetworkStateIntentReceiver.unbind(mActivity);
				} catch(AdMasterAuthException e){
					adLoadFailure(AdBaseView.PUB_AUTH_FAILURE);
				}catch (Exception e) {
					adLoadFailure(AdBaseView.PUB_AUTH_FAILURE);
				}
			}
			
		});

		
		// The listener is attached before bind registers the receiver.
		mNetworkStateIntentReceiver.bind( mActivity );
	}
	
	private void adLoadFailure(int errorCode){
	}

	/**
	 * Builds a request for the publisher id and starts loading. The ad appears by itself when the
	 * app wall preload finishes, so callers keep the returned object in order to call hide.
	 */
	public static MysteriousAd simpleShow(Activity context,String pub){
		AdRequest cuRequest = new AdRequest();
		cuRequest.setPub(pub);
		MysteriousAd myAd = new MysteriousAd(context);
		myAd.loadAd(cuRequest);
		return myAd;
	}
	
	/**
	 * Same as the other simpleShow, but a custom view is revealed instead of binding the ad
	 * service.
	 */
	public static MysteriousAd simpleShow(Activity context,String pub,View myView){
		AdRequest cuRequest = new AdRequest();
		cuRequest.setPub(pub);
		MysteriousAd myAd = new MysteriousAd(context,myView);
		myAd.loadAd(cuRequest);
		return myAd;
	}

    @Override
    public void onClick(View v) {
        // A click does nothing while the device is offline.
        if ( DeviceInfoManager.getTheManager().isNetworkAvailable(mActivity) )
        {
            UtilTools.debugLog("=====" + "MotionEvent.ACTION_CLICK" + "=====");
            String url = "file://" + mActivity.getFilesDir() + "/" + "applist_sdk.html".concat("?pub=").concat(this.mAdRequest.getPub());

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK opens the browser in a task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setClass pins the intent to EmbedBrowserActivity, so the view action is not resolved
            // to another app.
            intent.setClass(mActivity, EmbedBrowserActivity.class);
            mActivity.startActivity(intent);
        }
    }
}
