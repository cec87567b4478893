/*
 * Performs an HTTP GET on a new background thread and reports the result through an
 * HttpRequestCallback. requestByGet parses the URL and stores it with the callback, then starts a
 * thread whose run calls request. request reads the whole body into memory and passes it, or a 302
 * Location, to the callback. It calls onRequestFailed(-1) on network loss, on other status codes
 * or on I/O errors. A user agent set with setUA is read only when the thread runs.
 */
package com.dordavik.android.ad.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.iinmobi.adsdk.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;

public class HttpRequestHelper implements Runnable {

    private final Context mContext;
    private HttpRequestCallback mHttpCallBack = null;
    private URL mUrl = null;
    private ByteBuffer mCbRevData = null;
    /**
     * Sent as the User-agent header only when StringUtils.isEmpty reports it non-empty.
     */
    private String mUA = "";

    private static String LOG_TAG = "AD_HTTPHELPER";

    public HttpRequestHelper(Context context) {
        mContext = context;
    }

    /**
     * 通过GET方法 请求远程内容
     *
     * @param szUrl           需要请求的地址URL
     * @param httpRequestCall 回调函数
     * @return 如果Url 地址无效或者调用者未指定RequestListener 则返回false 否则都返回true
     */

    public boolean requestByGet(String szUrl, HttpRequestCallback httpRequestCall) {
        // ret is set to true before the URL is parsed, so a malformed URL throws into the catch,
        // which resets ret to false, and no thread starts.
        boolean ret = false;
        try {
            do {
                if (httpRequestCall == null)
                    break;

                ret = true;
                mUrl = new URL(szUrl);
                mHttpCallBack = httpRequestCall;

                // 创建一个线程访问网路
                Thread request_thread = new Thread(this);
                request_thread.start();

            } while (false);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    public void setUA(String userAgent) {
        mUA = userAgent;
    }

    /**
     * 通过线程方式运行 在后台运行
     */
    @Override
    public void run() {
        request();
    }

    /**
     * Returns false with no callback when no URL is stored, and false after onRequestFailed(-1)
     * when the network is down. Otherwise it returns true after a handled status, a timeout or an
     * IOException, and false after other exceptions.
     */
    protected boolean request() {
        boolean ret = false;
        ByteArrayOutputStream content = null;
        InputStream in = null;
        do {
            if (mUrl == null) {
                break;
            }

            if (!DeviceInfoManager.getTheManager().isNetworkAvailable(mContext)) {
                UtilTools.debugLog("AD_HTTP_HELPER", "networks is unavailable");
                mHttpCallBack.onRequestFailed(-1);
                break;
            }

            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) mUrl.openConnection();
                // On API levels above 13 it asks for keep-alive; on older ones it sets a request
                // property named http.keepAlive to false.
                if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
                    urlConnection.setRequestProperty("Connection", "keep-alive");
                } else {
                    urlConnection.setRequestProperty("http.keepAlive", "false");
                }
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Accept", "*/*");
                if (!StringUtils.isEmpty(mUA)) {
                    urlConnection.setRequestProperty("User-agent", mUA);
                }
                // Redirects aren't followed, so a 302 is seen below and its Location is handed to
                // the callback.
                urlConnection.setInstanceFollowRedirects(false);

                UtilTools.debugLog(LOG_TAG, "start request...");

                urlConnection.connect();

                int resCode =urlConnection.getResponseCode();
                if(HttpURLConnection.HTTP_OK == resCode){
                    UtilTools.debugLog(LOG_TAG, "http request success response.");
                    UtilTools.debugLog(LOG_TAG, "start received data.");
                    int bufLen = 0;
                    try {
                        in = urlConnection.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    content = new ByteArrayOutputStream();

                    int reads = 0;
                    int totalRead = 0;
                    byte[] recvBuf = new byte[1024];
                    // Reads until end of stream in 1024-byte chunks. A read may return fewer
                    // bytes, so a 2500-byte body might arrive as 1024, 1024 and 452, giving
                    // totalRead 2500 and bufLen 3.
                    while ((reads = in.read(recvBuf)) != -1) {
                        // android 没有缓冲区满的回调函数，安卓是阻塞式收包。
                        content.write(recvBuf, 0, reads);
                        totalRead += reads;
                        bufLen++;
                    }
                    // The callback gets the body bytes exactly as received, with no charset
                    // conversion.
                    mCbRevData = ByteBuffer.wrap(content.toByteArray());
                    UtilTools.debugLog(LOG_TAG, "received data finish total:"+totalRead+"bytes"+"read count:"+bufLen);
                    urlConnection.disconnect();
                    mHttpCallBack.onRequestReceived(mCbRevData, urlConnection);

                }else if(HttpURLConnection.HTTP_MOVED_TEMP == resCode){
                    String location = urlConnection.getHeaderField("Location");
                    byte[] locData = location.getBytes();
                    mCbRevData = ByteBuffer.wrap(locData);
                    mHttpCallBack.onRequestReceived(mCbRevData, urlConnection);
                }else{
                    Log.e(LOG_TAG, "request has error and ret code:"+urlConnection.getResponseCode());
                    mHttpCallBack.onRequestFailed(-1);
                }

                ret = true;

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                mHttpCallBack.onRequestFailed(-1);
                ret = true;
            } catch (IOException e) {
                e.printStackTrace();
                mHttpCallBack.onRequestFailed(-1);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                UtilTools.debugLog(LOG_TAG, "http request failed.");
                mHttpCallBack.onRequestFailed(-1);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (content != null) {
                        content.close();
                    }

                    // Disconnecting here also covers the 302 and error paths, which never reach
                    // the disconnect in the 200 branch.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } while (false);

        return ret;
    }
}
