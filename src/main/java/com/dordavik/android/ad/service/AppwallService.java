/*
 * Downloads the app wall's web resources into the app's private files directory and reports to an
 * AdListener once they are all stored. A bound client sends URLs through
 * AppwallServiceBinder.preload. Each URL becomes a GET request unless the local main page is
 * younger than the configured expire time. Each response is saved under the file name taken from
 * its URL. resourceCounter tracks requests still pending; when it reaches zero and
 * applist_sdk.html exists, the service marks itself loaded, broadcasts "appwallLoaded" and passes
 * counterDiff to the listener.
 */
package com.dordavik.android.ad.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dordavik.android.ad.AdSDKConfig;
import com.dordavik.android.ad.eventlistener.AdListener;
import com.dordavik.android.ad.util.HttpRequestCallback;
import com.dordavik.android.ad.util.HttpRequestHelper;
import com.dordavik.android.ad.util.UtilTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppwallService extends Service {
    private Context mContext;
    //number of resource requests still pending
    private int resourceCounter = 0;
    private static final String LOG_TAG = AppwallService.class.getSimpleName();
    private AppwallServiceBinder mBinder = new AppwallServiceBinder();
    public static final String MAIN_ENTERPOINT = "applist_sdk.html";// main page
    /**
     * Minutes used as the expire time when AdSDKConfig has no EXPIRE_MIN value; it is public and
     * static, so a change affects every instance.
     */
    public static int EXPIRE_TIME = 10;//DEFAULT 10 min
    //counter taken from the received wall data (at most 9)
    private int counterDiff = 0;
    //appwall data loaded flag
    private boolean isCompletedLoaded = false;
    private AdListener mAdListener = null;

    /**
     * Text of the last response whose resource name contains ".html", decoded as UTF-8; it is
     * static, so it outlives the service instance and stays empty until such a response arrives.
     */
    private static String appwallHtmlContentPrefermanceCache = "";

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        mContext = this.getApplicationContext();
    }

    protected void networkListener() {

    }

    /**
     * Returns the cached HTML text from the static field, or an empty string if no .html resource
     * has been received yet.
     */
    public static String perfermanceContent() {
        return appwallHtmlContentPrefermanceCache;
    }

    /**
     * Counts the URL as pending before choosing a branch. The request path decrements the counter
     * in either callback, and the cached path resets it to zero.
     */
    private void preloadAppwall(String url) {
        resourceCounter += 1;
        HttpRequestHelper httpRequestHelper = new HttpRequestHelper(mContext);
        UtilTools.debugLog("Request URL", url);
        if (this.isExpire()) {
            // The callbacks share resourceCounter, so the loaded check only passes once every
            // request started so far has answered.
            httpRequestHelper.requestByGet(url, new HttpRequestCallback() {
                @Override
                public void onRequestReceived(ByteBuffer receiveData, HttpURLConnection connection) {
                    resourceCounter -= 1;
                    String resource = "";
                    // Needs a path that ends in name.extension followed by a query string; group 2
                    // is the name with its extension, e.g. "/wall/applist_sdk.html?v=2" gives
                    // "applist_sdk.html".
                    Pattern p = Pattern.compile("(\\S*)?\\/(([A-Za-z0-9_.]*)(.)(html|js|css|appcache))(\\?\\S*)");
                    try {
                        Matcher m = p.matcher(connection.getURL().getFile());
                        if (m.find()) {
                            resource = m.group(2);
                        }
                        UtilTools.debugLog("resource", resource);
                        // indexOf > 0 means the name must contain ".html" somewhere after its
                        // first character.
                        if (resource.indexOf(".html") > 0) {
                            appwallHtmlContentPrefermanceCache = new String(receiveData.array(), "UTF-8");
                        }
                        // Runs before the response is written, so the file it reads is the copy
                        // stored by the previous download.
                        if (resource.indexOf(".mini") > 0) {
                            compareWallData(receiveData, resource);
                        }
                        //storage received data
                        FileOutputStream fos = mContext.openFileOutput(resource, Context.MODE_PRIVATE);
                        PrintStream ps = new PrintStream(fos);
                        // The received bytes are stored as they came; the text is only logged.
                        String receiveRet = new String(receiveData.array(), "UTF-8");

                        UtilTools.debugLog("ReceivedRet:", receiveRet);

                        ps.write(receiveData.array());
                        ps.close();
                    } catch (IOException e) {
                        UtilTools.debugLog(e.toString());
                    }
                    // mark a flag when appwall data is loaded successfully
                    File entryPoint = new File(mContext.getFilesDir() + "/" + AppwallService.MAIN_ENTERPOINT);
                    // Example: preload of three URLs raises the counter to 3; only the third
                    // callback brings it to 0 and, if the main page file is on disk, reports the
                    // load.
                    if (resourceCounter == 0
                            && entryPoint.exists()) {
                        setAppwallIsLoaded();
                        if (mAdListener != null) {
                            mAdListener.onAppwallLoaded(counterDiff);
                        }
                    } else if (resourceCounter == 0 && mAdListener != null) {
                        mAdListener.onAdFailedToLoad(0);
                    }
                }

                @Override
                public void onRequestFailed(int err_code) {
                    // A failure also decrements the counter. The listener is called here without a
                    // null check, so setListener must have been called before preload.
                    resourceCounter -= 1;
                    //when the last pending request fails, report the failure
                    if (resourceCounter == 0) {
                        mAdListener.onAdFailedToLoad(0);
                    }
                }
            });
        } else {
            // The main page is fresh, so nothing is fetched and the listener gets whatever
            // counterDiff already holds, which is 0 on a new service instance.
            UtilTools.debugLog(LOG_TAG, "the app wall data has exist in local and doesn't expire.");
            setAppwallIsLoaded();
            resourceCounter = 0;
            mAdListener.onAppwallLoaded(counterDiff);
        }
    }

    /**
     * reads the new received wall data and the data stored in file,
     * and sets counterDiff from the number of received entries (at most 9)
     */
    private void compareWallData(ByteBuffer receiveData, String storageFile) {
        try {
            String receiveRet = new String(receiveData.array(), "US-ASCII");
            JSONArray receiveRetJson = filterJSON(receiveRet);
            UtilTools.debugLog(">>>>Received Data:", receiveRetJson.toString());
            try {
                FileInputStream inputStream = mContext.openFileInput(storageFile);
                byte[] buff = new byte[1024];
                StringBuilder sb = new StringBuilder("");
                int hasRead = 0;
                // Reads the stored file in 1024-byte chunks until read returns -1 or 0. The parsed
                // stored array is only logged.
                while ((hasRead = inputStream.read(buff)) > 0) {
                    sb.append(new String(buff, 0, hasRead, "US-ASCII"));
                }
                inputStream.close();
                UtilTools.debugLog(">>>>Storage Data:", filterJSON(sb.toString()).toString());
                // The counter always comes from the received array's length, whether or not a
                // stored file exists.
                counterDiff = receiveRetJson.length();
            } catch (FileNotFoundException e) {
                counterDiff = receiveRetJson.length();
            }
            // Example: a received array with 12 entries sets counterDiff to 12, which is capped to
            // 9 here.
            if (counterDiff > 9) {
                counterDiff = 9;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * extracts the array from the JS wall data and turns it into a JSONArray
     */
    private JSONArray filterJSON(String string) {
        JSONObject contentJsonObject = new JSONObject();
        JSONArray contentJsonList = new JSONArray();
        // Group 1 is greedy, so group 4 spans from the last '[' in the text to the last ']' after
        // it; for a flat array that is the whole list body.
        Pattern p = Pattern.compile("([\\S\\W]*)?(=)?(\\[)([\\S\\W]*)(\\])([\\S\\W]*)?");
        Matcher m = p.matcher(string);
        if (m.find()) {
            // Example: [{app:"A",icon:iconUri+"x.png"}] becomes
            // {"ret":[{"app":"A","icon":"x.png"}]} after the bare keys are quoted and the iconUri+
            // and linkStyle+ prefixes are removed.
            String jsonString = "{\"ret\":[" + m.group(4).replace("\n", "").replace("iconUri+", "").replace("linkStyle+", "").
                    replace("app:", "\"app\":").replace("link:", "\"link\":").replace("icon:", "\"icon\":").
                    replace("desc:", "\"desc\":") + "]}";
            UtilTools.debugLog(LOG_TAG, "JS Data:" + jsonString);
            try {
                contentJsonObject = new JSONObject(jsonString);
                UtilTools.debugLog(LOG_TAG, "JS Object:" + contentJsonObject.toString());
                contentJsonList = contentJsonObject.getJSONArray("ret");
                UtilTools.debugLog(LOG_TAG, "JS List:" + contentJsonList.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // Returns an empty array when the pattern does not match or the rebuilt text is not valid
        // JSON.
        return contentJsonList;
    }

    /**
     * check if need refresh app wall data resource
     *
     * @return
     */
    private boolean isExpire() {
        String expireTime = AdSDKConfig.getInstance().getConfig(AdSDKConfig.ConfigKey.EXPIRE_MIN, String.valueOf(AppwallService.EXPIRE_TIME));
        // Example: EXPIRE_MIN "10" gives 600000 ms. A main page modified 5 minutes ago is 300000
        // ms old, which is under the limit, so it is not expired.
        int expire = Integer.parseInt(expireTime) * 60 * 1000;
        File entryPoint = new File(mContext.getFilesDir() + "/" + AppwallService.MAIN_ENTERPOINT);
        long curTime = new Date().getTime();
        //expired when the main entry point is missing or older than the expire time
        return !(entryPoint.exists() && (curTime - entryPoint.lastModified()) < expire);
    }

    /**
     * Client-facing handle returned from onBind. Its methods run on the service's own fields.
     */
    public class AppwallServiceBinder extends Binder {
        public void preload(String... url) {
            for (int i = 0; i < url.length; i++) {
                // Checked before each URL. On the unexpired path the loaded flag is set
                // synchronously, so the remaining URLs in the same call are skipped.
                if (!isLoaded()) {
                    UtilTools.debugLog("Appwall Service:>>" + url);
                    preloadAppwall(url[i]);
                }
            }
        }

        public boolean isLoaded() {
            return isCompletedLoaded;
        }

        public void setListener(AdListener listener) {
            mAdListener = listener;
        }
    }

    /**
     * marks the app wall data as loaded and broadcasts the action 'appwallLoaded'
     */
    private void setAppwallIsLoaded() {
        isCompletedLoaded = true;
        Intent intent = new Intent();
        intent.setAction("appwallLoaded");
        // Sends an implicit broadcast with the bare action "appwallLoaded"; the flag is set even
        // when mContext is null and nothing is sent.
        if (mContext != null) {
            mContext.sendBroadcast(intent);
        }
    }
}
