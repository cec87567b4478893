/*
 * Shows an app-wall ad as a touch ball drawn by a bound CurtainBallService, after caching the
 * wall's page, scripts, style sheet and manifest in the app's private files. A constructor stores
 * the activity and ball settings and builds a handler; loadAd then creates the AdMasterService and
 * a network listener, which either launches directly or asks the service to verify. launchBanner
 * loads the SDK config and starts the downloads. When none are pending and the entry page exists,
 * AD_LOADED goes through the handler, which shows the ball and notifies the listener.
 */
package com.dordavik.android.ad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.iinmobi.adsdk.utils.StringUtils;
import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.exception.AdMasterAuthException;
import com.dordavik.android.ad.service.AppwallService;
import com.dordavik.android.ad.service.CurtainBallService;
import com.dordavik.android.ad.util.CurtainAdPosition;
import com.dordavik.android.ad.util.HttpRequestCallback;
import com.dordavik.android.ad.util.HttpRequestHelper;
import com.dordavik.android.ad.util.NetworkStateReceiver;
import com.dordavik.android.ad.util.UtilTools;
import com.dordavik.android.embedbrowser.EmbedBrowserActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurtainAd implements IAd{

    private static final String LOG_TAG = CurtainAd.class.getSimpleName();

    /**
     * Handler code whose case only logs the URL; it must differ from the AdBaseView codes in the
     * same switch, since duplicate case labels do not compile.
     */
    private final int MSG_REQUEST_APPWALL = 0;

    /**
     * Set by showTouchBall right after binding; hideTouchBall clears it only when a binder is
     * connected.
     */
    private boolean _isShown = false;
    /**
     * Becomes true once the cached entry page exists after the downloads settle, or is still
     * fresh; show does nothing until then.
     */
    private boolean _isLoaded = false;

    private int _color;
    /**
     * Count of app entries that changed between the downloaded and stored lists, capped at 9; sent
     * to the ball service as its counter and read back from it on hide.
     */
    private int counterDiff = 0;

    /**
     * Ball window layout kept across unbind and rebind: saved from the binder on hide or
     * disconnect, handed back on the next connect.
     */
    private WindowManager.LayoutParams params;
    private PopupWindow _popupWindow;
    private PinBallView _pined;
    /**
     * Non-null only while the service connection is live; compareWallData and hideTouchBall check
     * it before use.
     */
    private CurtainBallService.CurtainBallServiceBinder binder;

    private CurtainAdPosition _curtainAdPosition;
    private Activity _activity;
    private Context _appwallContext;

    private View _parentContext;

    /**
     * Defaults; launchBanner may replace each from AdSDKConfig before downloading.
     */
    private String _directUrl = "https://appwall-host.example/appwall/applist_sdk.html";
    /**
     * Static because quickShow uses it without an instance.
     */
    public static String _onLineDirectUrl = "https://appwall-host.example/appwall/applist.html";
    private String _jsDirectUrl = "https://appwall-host.example/js/wall.nondata.min.js";
    private String _jsDataDirectUrl = "https://appwall-host.example/js/appwall.mini.js";
    private String _cssDirectUrl = "https://appwall-host.example/appwall/css/appwall.css";
    private String _manifestAppcacheResource = "https://appwall-host.example/appwall/manifest.appcache";

    /**
     * Downloads still pending: each preloadAppwall call adds one and each success or failure
     * callback removes one, so AD_LOADED fires when the last of the batch finishes.
     */
    private int _resourceCounter = 0;
    /**
     * Sent to the service as the isFixedBall extra; the Factory's float variants set it false.
     */
    private boolean isFixedBall = true;

    private AdMasterService mAdMasterService;

    private NetworkStateReceiver mNetworkStateIntentReceiver;
    private Handler mHandler;

    private AdRequest _adRequest;
    private AdListener _adListener;

    public void setAdListener(AdListener adListener) {
        this._adListener = adListener;
    }

    @Override
    public void loadAd(AdRequest adRequest) {

        // The AdMasterService needs the application context that initAd stores, so a constructor
        // must have run; loading then continues from the network callbacks.
        _adRequest = adRequest;
        mAdMasterService = new AdMasterService(_appwallContext, this);

        initNetworkListener();
    }

    @Override
    public boolean isNetworkAvailable(){
        // Valid only after loadAd, which creates the receiver in initNetworkListener.
        return mNetworkStateIntentReceiver.hasConnection();
    }

    @Override
    public AdRequest getAdRequest(){
        return _adRequest;
    }


    @Override
    public void SendMessage(int msg){
        // Messages are processed on the looper of the thread that built the ad; with no handler
        // they are dropped, though every constructor creates one.
        if(mHandler != null){
            Message message = Message.obtain(mHandler, msg);
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void SendMessageWithObj(int msg, Object paramObj){
        if(mHandler != null){
            Message message = Message.obtain(mHandler, msg, paramObj);
            mHandler.sendMessage(message);
        }
    }

    @Override
    public void show(){
        // The flags stop a second bind while the ball is up and any show before loading finished.
        if(_isLoaded && !_isShown){
            showTouchBall();
        }
    }

    @Override
    public void hide(){
        // If no binder has connected yet, hideTouchBall does nothing and the ball stays marked as
        // shown.
        if(_isShown){
            hideTouchBall();
        }
    }

    /**
     * Every constructor ends here. The application context is kept for file checks and the
     * AdMasterService; the activity is kept for binding, file writes and UI-thread work.
     */
    private void initAd(Activity activity, CurtainAdPosition curtainAdPosition, int ballColor){

        this._appwallContext = activity.getApplicationContext();

        this._activity = activity;

        this._curtainAdPosition = curtainAdPosition;

        this._color = ballColor;

        // Initialization handler
        mHandler = new Handler(){
            @Override
            public void handleMessage(final Message msg) {

                // CONFIG_ON_LOADED starts the downloads and swallows any exception so the handler
                // keeps running; AD_LOADED shows the ball and notifies the listener.
                switch (msg.what){

                    case AdBaseView.CONFIG_ON_LOADED:
                        try {
                            launchBanner();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case AdBaseView.AD_LOADED:
                        adBannerLoaded();
                        break;

                    case MSG_REQUEST_APPWALL:
                        final String url = msg.obj.toString();
                        // An empty URL is ignored; otherwise it is only logged on the UI thread.
                        if(!StringUtils.isEmpty(url)){
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UtilTools.debugLog("Load URL", msg.obj.toString());
                                }
                            });
                        }
                        break;

                    default:
                        break;
                }
            }
        };

    }

    /**
     * Shows first, then looks up the no-argument onAdLoaded declared on AdListener and invokes it
     * through reflection; lookup or invocation failures are printed, not rethrown.
     */
    private void adBannerLoaded(){
        show();

        if(_adListener != null){
            try {
                Class<AdListener> ListenerClass = AdListener.class;
                Method onAdLoadedMethod = ListenerClass.getDeclaredMethod("onAdLoaded");
                onAdLoadedMethod.setAccessible(true);
                try {
                    onAdLoadedMethod.invoke(_adListener);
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
     * Called once per resource by launchBanner. If the cached entry page is still fresh, no
     * request is made: the counter resets to zero and AD_LOADED is sent once, guarded by
     * _isLoaded. Otherwise the GET callbacks store the body and count down.
     */
    private void preloadAppwall(String url){
        _resourceCounter++;

        HttpRequestHelper httpRequestHelper = new HttpRequestHelper(_activity);

        UtilTools.debugLog("Request URL", url);

        if(!isExpire()){
            UtilTools.debugLog(LOG_TAG, "the app wall data has exist in local and doesn't expire.");

            _resourceCounter = 0;
            if(!_isLoaded){
                _isLoaded = true;
                SendMessage(AdBaseView.AD_LOADED);
            }
            show();
        }else{
            httpRequestHelper.requestByGet(url, new HttpRequestCallback() {
                @Override
                public void onRequestReceived(ByteBuffer receiveData, HttpURLConnection connection) {
                    _resourceCounter--;

                    String resource;
                    Pattern p;
                    String receiveRet;

                    // Pulls the file name with an html, js, css or appcache extension out of the
                    // request path, which must end in a query string. Example: a path ending
                    // /js/appwall.mini.js?pub=7 gives group 2 appwall.mini.js, used as the local
                    // file name.
                    p = Pattern.compile("(\\S*)?\\/(([A-Za-z0-9_.]*)(.)(html|js|css|appcache))(\\?\\S*)");
                    try {

                        resource = "";
                        Matcher m = p.matcher(connection.getURL().getFile());

                        if(m.find()){
                            resource = m.group(2);
                        }

                        UtilTools.debugLog("resource", resource);

                        // Only a name containing .mini after its first character, the data script,
                        // is compared; this runs before the write below so the stored copy is
                        // still the old one.
                        if(resource.indexOf(".mini") > 0){
                            // compare while request the wall data
                            compareWallData(receiveData, resource);
                        }

                        FileOutputStream fos = _activity.getApplicationContext().openFileOutput(resource, Context.MODE_PRIVATE);
                        PrintStream ps = new PrintStream(fos);

                        // Decoded only for the log.
                        receiveRet = new String(receiveData.array(), "UTF-8");
                        UtilTools.debugLog("ReceivedRet:", receiveRet);

                        // Writes the whole backing array; MODE_PRIVATE without append replaces any
                        // earlier copy.
                        ps.write(receiveData.array());
                        ps.close();
                    } catch (IOException e) {
                        UtilTools.debugLog(e.toString());
                    }

                    // The batch counts as loaded only when nothing is pending and the entry page
                    // is on disk, whether fetched now or cached before.
                    File entryPoint = new File(_activity.getFilesDir() + "/applist_sdk.html");

                    if (_resourceCounter == 0 && entryPoint.exists()) {
                        _isLoaded = true;
                        SendMessage(AdBaseView.AD_LOADED);
                    }
                }

                @Override
                public void onRequestFailed(int err_code) {
                    // A failed request still counts down, so an earlier cached entry page can be
                    // shown when the network fails.
                    _resourceCounter--;
                    if (_resourceCounter== 0) {
                        File entryPoint = new File(_activity.getFilesDir() + "/applist_sdk.html");
                        if (entryPoint.exists()) {
                            _isLoaded = true;
                            SendMessage(AdBaseView.AD_LOADED);
                        }
                    }
                }
            });
        }
    }

    /**
     * Compares app entries position by position on their app field; the result is the longer
     * list's length minus the matches. Example: stored a,b,c and received a,x,c,d give 2 matches
     * in the first 3 positions and a max of 4, so counterDiff is 2. A missing file or empty stored
     * list gives the received length. The value is pushed to the ball if bound.
     */
    private void compareWallData(ByteBuffer receiveData, String storageFile){
        try {
            FileInputStream inputStream;
            String receiveRet = new String(receiveData.array(), "US-ASCII");

            JSONArray receiveRetJson = filterJSON(receiveRet);

            UtilTools.debugLog(">>>>Received Data:", receiveRetJson.toString());

            try {
                inputStream = _activity.openFileInput(storageFile);

                byte[] buff = new byte[1024];
                int hasRead = 0;
                StringBuilder sb = new StringBuilder("");
                while ((hasRead = inputStream.read(buff)) > 0)
                {
                    sb.append(new String(buff, 0, hasRead, "US-ASCII"));
                }
                inputStream.close();

                JSONArray  storageJson = filterJSON(sb.toString());

                UtilTools.debugLog(">>>>Storage Data:", storageJson.toString());

                JSONObject receiveJsonObject, storageJsonObject;
                if(storageJson.length() == 0){
                    counterDiff = receiveRetJson.length();
                }
                else{
                    int minLoop = 0;
                    int maxLoop = 0;
                    counterDiff = 0;

                    if(storageJson.length() < receiveRetJson.length()){
                        minLoop = storageJson.length();
                    }
                    else {
                        minLoop = receiveRetJson.length();
                    }

                    if(storageJson.length() > receiveRetJson.length()){
                        maxLoop = storageJson.length();
                    }
                    else {
                        maxLoop = receiveRetJson.length();
                    }

                    for (int i = 0; i < minLoop; i++){
                        receiveJsonObject = (JSONObject) receiveRetJson.get(i);
                        storageJsonObject = (JSONObject) storageJson.get(i);

                        if(receiveJsonObject.getString("app").equals(storageJsonObject.getString("app"))){
                            counterDiff++;
                        }

                    }

                    counterDiff = maxLoop - counterDiff;
                }

            } catch (FileNotFoundException e) {
                counterDiff = receiveRetJson.length();
            }

            // Caps the counter, e.g. 14 changed entries become 9.
            if(counterDiff > 9){
                counterDiff = 9;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(binder != null){
            binder.setCounter(counterDiff);
        }

    }

    /**
     * Greedy groups take the text from the last '[' that has a ']' after it up to the last ']'.
     * Newlines and the iconUri+ and linkStyle+ prefixes are stripped and the app, link, icon and
     * desc keys quoted for org.json. Example: var d=[{app:"x",icon:iconUri+"y"}]; becomes
     * {"ret":[{"app":"x","icon":"y"}]}. No match or a parse error returns an empty array.
     */
    private JSONArray filterJSON(String string){

        Pattern p;
        String jsonString;
        JSONObject contentJsonObject = new JSONObject();
        JSONArray contentJsonList = new JSONArray();

        p = Pattern.compile("([\\S\\W]*)?(=)?(\\[)([\\S\\W]*)(\\])([\\S\\W]*)?");
        Matcher m = p.matcher(string);

        if (m.find()) {
            jsonString = "{\"ret\":["
                    + m.group(4).replace("\n","").replace("iconUri+","").replace("linkStyle+","")
                    .replace("app:","\"app\":").replace("link:","\"link\":").replace("icon:","\"icon\":").replace("desc:","\"desc\":")
                    + "]}";

            UtilTools.debugLog(LOG_TAG, "JS Data:"+jsonString);

            try {
                contentJsonObject = new JSONObject(jsonString);
                UtilTools.debugLog(LOG_TAG, "JS Object:"+contentJsonObject.toString());
                contentJsonList = contentJsonObject.getJSONArray("ret");
                UtilTools.debugLog(LOG_TAG, "JS List:"+contentJsonList.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return  contentJsonList;
    }


    /**
     * Same reflection pattern as adBannerLoaded, calling onAdFailedToLoad with the int error code.
     */
    private void adLoadFailure(int errorCode){
        if(_adListener != null){
            try {
                Class<AdListener> ListenerClass = AdListener.class;
                Method onAdFailedToLoadMethod = ListenerClass.getDeclaredMethod("onAdFailedToLoad", int.class);
                onAdFailedToLoadMethod.setAccessible(true);
                try {
                    onAdFailedToLoadMethod.invoke(_adListener, errorCode);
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

    private Intent serviceIntent;


    /**
     * On connect, restores the saved layout, counter and request and makes the ball visible; on
     * disconnect, saves the layout for the next bind.
     */
    private ServiceConnection conn = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (CurtainBallService.CurtainBallServiceBinder)service;
            if(params != null){
                binder.setParams(params);
            }

            binder.setCounter(counterDiff);
            binder.setRequest(_adRequest);
            binder.getTouchball().setVisibility(View.VISIBLE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            params = binder.getParams();
            binder = null;
        }
    };

    /**
     * The activity is handed to the service statically before binding. The extras carry color (-1
     * from the shorter constructors), position, counter and the fixed flag. BIND_AUTO_CREATE
     * creates the service if needed, and _isShown is set before the connection callback arrives.
     */
    private void showTouchBall(){
        CurtainBallService.setActivityBeforeBind(_activity);

        serviceIntent = new Intent(_activity,CurtainBallService.class);
        serviceIntent.putExtra("color", _color);
        serviceIntent.putExtra("position", _curtainAdPosition);
        serviceIntent.putExtra("counter", counterDiff);
        serviceIntent.putExtra("isFixedBall", isFixedBall);

        _activity.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);

        _isShown = true;
    }

    /**
     * Layout and counter are read from the service before unbinding and stopping it, so the next
     * showTouchBall restores them.
     */
    private void hideTouchBall(){
        if(binder != null){
            params = binder.getParams();
            counterDiff = binder.getCounter();

            _activity.unbindService(conn);
            Intent intent = new Intent(_activity,CurtainBallService.class);
            _activity.stopService(intent);
            _isShown = false;
        }
    }

    /**
     * The receiver checks the connection once right away and is then bound to the activity. It
     * stays bound until the available callback finishes without an exception; a caught exception
     * is reported as PUB_AUTH_FAILURE.
     */
    protected void initNetworkListener(){

        UtilTools.debugLog(LOG_TAG, "Init Network Listener...");

        final IntentFilter filter = new IntentFilter();

        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        mNetworkStateIntentReceiver = new NetworkStateReceiver();

        mNetworkStateIntentReceiver.checkConnectionOnDemand(_activity);


        mNetworkStateIntentReceiver.setOnNetworkAvailableListener(new NetworkStateReceiver.OnNetworkAvailableListener() {

            @Override
            public void onNetworkAvailable() {

                UtilTools.debugLog(LOG_TAG, "Network is available");

                try {
                    File keyfile = mAdMasterService.checkVerifyFile();

                    // An existing, unexpired verify file launches at once; otherwise the service
                    // is asked to verify.
                    if(keyfile.exists() && !mAdMasterService.isExpire()) {
                        UtilTools.debugLog(LOG_TAG, "Network is available and AdMaster keyfile is exists...");
                        launchBanner();
                    }else{
                        UtilTools.debugLog(LOG_TAG, "Network is available and AdMaster verify...");

                        mAdMasterService.verify();
                    }

                    mNetworkStateIntentReceiver.unbind(_activity);

                }catch (AdMasterAuthException e){
                    UtilTools.debugLog(LOG_TAG, "AdMasterAuthException");
                    adLoadFailure(AdBaseView.PUB_AUTH_FAILURE);
                }catch (Exception e){
                    UtilTools.debugLog(LOG_TAG, "Exception");
                    UtilTools.debugLog(LOG_TAG, e.toString());
                    adLoadFailure(AdBaseView.PUB_AUTH_FAILURE);
                }

            }

            @Override
            public void onNetworkUnavailable() {

                UtilTools.debugLog(LOG_TAG, "Network is unavailable, Waiting...");

                try {

                    File keyfile = mAdMasterService.checkVerifyFile();

                    // Without network any existing key file is enough, expired or not, so an
                    // earlier cached wall can still be shown; the receiver stays bound.
                    if(keyfile.exists()) {
                        UtilTools.toast(_activity, "Network is unavailable but the Ad Master key file is exists...");
                        launchBanner();
                    }
                }
                catch (Exception e){
                    UtilTools.debugLog(LOG_TAG, e.toString());
                    adLoadFailure(AdBaseView.PUB_AUTH_FAILURE);
                }


            }
        });

        mNetworkStateIntentReceiver.bind(_activity);
    }

    @Override
    public void launchBanner(){
        UtilTools.debugLog(LOG_TAG, "launchBanner");

        AdSDKConfig sdkConfig = AdSDKConfig.getInstance();
        sdkConfig.setAdMaster(mAdMasterService);
        if(sdkConfig.loadConfig()){
            _directUrl = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_WALL_URI, _directUrl);

            _jsDataDirectUrl = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_WALL_DATA_URI, _jsDataDirectUrl);

            _jsDirectUrl = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_WALL_JS_URI, _jsDirectUrl);

            _cssDirectUrl = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_WALL_CSS_URI, _cssDirectUrl);

            _manifestAppcacheResource = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.APP_MANIFEST_CACHE, _manifestAppcacheResource);

            UtilTools.debugLog(LOG_TAG, "SDK Config is loaded ");

            preloadAppwall(_manifestAppcacheResource.concat("?pub=").concat(_adRequest.getPub()));

            preloadAppwall(_directUrl.concat("?pub=").concat(_adRequest.getPub()));

            preloadAppwall(_jsDirectUrl.concat("?pub=").concat(_adRequest.getPub()));

            preloadAppwall(_jsDataDirectUrl.concat("?pub=").concat(_adRequest.getPub()));

            preloadAppwall(_cssDirectUrl.concat("?pub=").concat(_adRequest.getPub()));
        }

    }

    /**
     * Opens the online wall in EmbedBrowserActivity without loading or caching anything; the URL
     * gets ?&pub= plus the pub value.
     */
    public static void quickShow(Activity activity, String pub){
        AdRequest adRequest = new AdRequest();
        adRequest.setPub(pub);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_onLineDirectUrl.concat("?&pub=").concat(adRequest.getPub())));
        intent.setClass(activity.getApplicationContext(), EmbedBrowserActivity.class);
        activity.startActivity(intent);
    }

    /**
     * True when the entry page is missing or was modified at least EXPIRE_TIME minutes ago;
     * minutes are scaled by 60*1000 to compare with milliseconds. Example: for a value of 30, a
     * file written 29 minutes ago is fresh.
     */
    private boolean isExpire(){
        File entryPoint = new File(_appwallContext.getFilesDir() + "/applist_sdk.html");
        long curTime = (new Date()).getTime();

        return !(entryPoint.exists() && (curTime - entryPoint.lastModified()) < AppwallService.EXPIRE_TIME * 60 * 1000);
    }

    /**
     * The variants differ only in isFixedBall; the two-argument forms pass -1 as the color.
     */
    public static class Factory
    {
        public static CurtainAd createFixedCurtainAd(Activity activity, CurtainAdPosition curtainAdPosition,
                                                     int ballColor){
            return new CurtainAd(activity, curtainAdPosition, ballColor, true);
        }

        public static CurtainAd createFloatCurtainAd(Activity activity, CurtainAdPosition curtainAdPosition,
                                                     int ballColor){
            return new CurtainAd(activity, curtainAdPosition, ballColor, false);
        }

        public static CurtainAd createFixedCurtainAd(Activity activity, CurtainAdPosition curtainAdPosition){
            return new CurtainAd(activity, curtainAdPosition, -1, true);
        }

        public static CurtainAd createFloatCurtainAd(Activity activity, CurtainAdPosition curtainAdPosition){
            return new CurtainAd(activity, curtainAdPosition, -1, false);
        }

    }



    /**
     * Leaves isFixedBall at its default of true.
     */
    public CurtainAd(Activity activity, CurtainAdPosition curtainAdPosition, int ballColor) {

        initAd(activity, curtainAdPosition, ballColor);
    }

    public CurtainAd(Activity activity, CurtainAdPosition curtainAdPosition) {

        initAd(activity, curtainAdPosition, -1);
    }

    /**
     * isFixedBall is set before initAd; it is read later, when showTouchBall builds the intent.
     */
    public CurtainAd(Activity activity, CurtainAdPosition curtainAdPosition, int ballColor, boolean fixedBall) {
        this.isFixedBall = fixedBall;
        initAd(activity, curtainAdPosition, ballColor);
    }

    public CurtainAd(Activity activity, CurtainAdPosition curtainAdPosition, boolean fixedBall) {
        this.isFixedBall = fixedBall;
        initAd(activity, curtainAdPosition, -1);
    }
}
