/*
 * Sends HTTP POST requests on a new background thread and reports the outcome through an
 * HttpRequestCallback. Each requestByPost overload stores the URL, callback, content type and a
 * ready-built body in instance fields, then starts a thread whose run calls request. request reads
 * those fields, writes the body with HttpURLConnection and hands the response bytes or a redirect
 * Location to the callback. Because the thread reads the fields only when it runs, they hold
 * whatever the latest requestByPost call stored. requestClick instead posts the stored JSON with
 * the Apache client and only logs the reply.
 */
package com.dordavik.android.ad.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpPostHelper implements Runnable {

    /**
     * Shared instance handed out by getHelper; it is created on the first call and keeps the
     * Context passed to that first call.
     */
    private static HttpPostHelper postHelper;

    private static final String CRLF = "\r\n";
    /**
     * The Content-Type header carries this value bare, while body lines prefix it with "--", and
     * the closing line also ends with "--".
     */
    private static final String FILE_BOUNDARY = "----DordavikSdkBoundaryYWE0YmZhMjdjNWE4";

    private static String LOG_TAG = "AD_HTTPHELPER_HTTPPOST";

    private final Context mContext;
    private JSONObject mParam;
    private String mUrl;
    private HttpRequestCallback mHttpCallBack = null;
    private File mFile;
    /**
     * Body that request writes: JSON text or a multipart body holding one char per file byte,
     * whichever overload ran last.
     */
    private String requestPayload = "";
    /**
     * Bytes last handed to the callback: either the 200 body text or the 302 Location value.
     */
    private ByteBuffer mCbRevData = null;
    private String mUA = "";
    private String contentType = "application/json";
    private String mimeType = "";

    /**
     * Lazily creates one shared helper; synchronized so that concurrent first calls still create
     * only one. Later calls ignore their context argument.
     */
    static synchronized public HttpPostHelper getHelper(Context context) {
        if (postHelper == null) {
            postHelper = new HttpPostHelper(context);
        }
        return postHelper;
    }

    public HttpPostHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns false without starting a thread when szUrl is empty. Otherwise it serializes param
     * to JSON text now, so later changes to param don't alter this body, and returns true as soon
     * as the thread starts, before any network work.
     */
    public boolean requestByPost(String szUrl, HttpRequestCallback httpCallBack, JSONObject param) {
        boolean ret = false;

        do {
            if (szUrl.isEmpty()) {
                break;
            }

            mUrl = szUrl;
            mHttpCallBack = httpCallBack;
            mParam = param;
            contentType = "application/json";
            requestPayload = mParam.toString();

            Thread request_thread = new Thread(this);
            request_thread.start();

            ret = true;
        } while (false);

        return ret;
    }

    /**
     * Builds the whole multipart body in memory before the thread starts. The form field is named
     * crash and the filename sent is crashreport.zip whatever the real file is called; the part's
     * Content-Type comes from the file extension. If opening or reading the file fails it returns
     * false and starts no thread.
     */
    public boolean requestByPost(String szUrl, HttpRequestCallback httpCallBack, File file) {
        boolean ret = false;

        do {
            if (szUrl.isEmpty()) {
                break;
            }

            mUrl = szUrl;
            mHttpCallBack = httpCallBack;
            mFile = file;
            contentType = "multipart/form-data;boundary=" + FILE_BOUNDARY;
            try {
                FileInputStream fstrm = new FileInputStream(mFile);
                // The extension comes from the file: URI string, so /sdcard/a.zip yields zip, and
                // the part gets the MIME type MimeTypeMap holds for zip.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(
                        Uri.fromFile(mFile).toString()));
                int readLen = 0;
                int bufferLen = 1024;
                byte[] dataBuffer = new byte[bufferLen];
                StringBuilder payloadStringBuilder = new StringBuilder("");

                payloadStringBuilder.append("--" + FILE_BOUNDARY + CRLF);
                payloadStringBuilder.append("Content-Disposition: form-data; name=\"crash\"; filename=\"" +
                        "crashreport.zip" +"\""+ CRLF);
                payloadStringBuilder.append("Content-Type: " + mimeType + CRLF + CRLF);

                // Each byte becomes one char with ISO-8859-1, and the request sends one byte per
                // char, so the file's bytes go out unchanged.
                while ((readLen = fstrm.read(dataBuffer)) > 0) {
                    payloadStringBuilder.append(new String(dataBuffer, 0, readLen, "ISO-8859-1"));
                }
                fstrm.close();
                // CRLF ends the file data before the closing delimiter, whose trailing -- ends the
                // multipart body.
                payloadStringBuilder.append(CRLF + "--" + FILE_BOUNDARY + "--" + CRLF);

                requestPayload = payloadStringBuilder.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }

            Thread request_thread = new Thread(this);
            request_thread.start();

            ret = true;
        } while (false);

        return ret;
    }

    @Override
    public void run() {
        request();
    }

    /**
     * Posts the stored JSON param with the Apache client and logs the reply. It returns false only
     * when no network is available; request errors are printed and it still returns true. It reads
     * mParam, so the JSON overload must have stored a param first.
     */
    protected boolean requestClick() {
        boolean ret = false;

        do {
            if (!DeviceInfoManager.getTheManager().isNetworkAvailable(mContext)) {
                break;
            }

            try {
                HttpPost httppost = new HttpPost(mUrl);
                StringEntity se = new StringEntity(mParam.toString());
                httppost.setEntity(se);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httppost);
                String retSrc = EntityUtils.toString(response.getEntity());
                UtilTools.debugLog(LOG_TAG, retSrc);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ret = true;
        } while (false);

        return ret;
    }

    /**
     * Runs on the worker thread. A null URL returns false with no callback, and no network calls
     * onRequestFailed(-1) and returns false. Otherwise it returns true after a handled status, a
     * timeout or an IOException, and false after any other exception, which also reports -1.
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

            try {
                URL url = new URL(mUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 10 s; hitting either ends in the SocketTimeoutException
                // handler with onRequestFailed(-1).
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Accept", "*/*");
                if (!mUA.isEmpty()) {
                    urlConnection.setRequestProperty("User-agent", mUA);
                }
                urlConnection.setRequestProperty("Content-Type", contentType);
                // Redirects aren't followed, so a 302 reaches the status check below and its
                // Location goes to the callback instead of the target's body.
                urlConnection.setInstanceFollowRedirects(false);

                UtilTools.debugLog(LOG_TAG, "start request...");

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                // JSON goes out as UTF-8; the multipart payload holds one char per byte.
                wr.write(requestPayload.getBytes(contentType.startsWith("multipart") ? "ISO-8859-1" : "UTF-8"));
                wr.flush();
                wr.close();

                StringBuffer contentBuf = new StringBuffer();

                // getInputStream throws for status codes of 400 and above, so those responses end
                // in the IOException handler before the status check runs.
                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = null;
                System.out.println("=============================");
                System.out.println("Contents of post request");
                System.out.println("=============================");
                // readLine drops line terminators, so a two-line reply a and b is stored as ab.
                while ((line = rd.readLine()) != null) {
                    System.out.println(line);
                    contentBuf.append(line);
                }

                System.out.println("=============================");
                System.out.println("Contents of post request ends");
                System.out.println("=============================");

                rd.close();

                // Read after the body has been consumed; only 200 and 302 are passed on as data,
                // and every other code goes to onRequestFailed(-1).
                int resCode =urlConnection.getResponseCode();
                if(HttpURLConnection.HTTP_OK == resCode){
                    UtilTools.debugLog(LOG_TAG, "http request success response.");
                    UtilTools.debugLog(LOG_TAG, "start received data.");

                    int bufLen = contentBuf.capacity();

                    // The callback gets the joined text re-encoded with the platform default
                    // charset, not the raw bytes from the wire.
                    mCbRevData = ByteBuffer.wrap(contentBuf.toString().getBytes());
                    UtilTools.debugLog(LOG_TAG, "received data finish total:"+bufLen+"bytes");

                    urlConnection.disconnect();

                    mHttpCallBack.onRequestReceived(mCbRevData, urlConnection);

                }else if(HttpURLConnection.HTTP_MOVED_TEMP == resCode){
                    // The Location header value is handed over as bytes in place of a body.
                    String location = urlConnection.getHeaderField("Location");
                    byte[] locData = location.getBytes();
                    mCbRevData = ByteBuffer.wrap(locData);
                    mHttpCallBack.onRequestReceived(mCbRevData, urlConnection);
                }else{
                    Log.e("AD_HTTPHELPER", "request has error and ret code:"+urlConnection.getResponseCode());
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
                UtilTools.debugLog("AD_HTTPHELPER", "http request failed.");
                mHttpCallBack.onRequestFailed(-1);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }

                    if (content != null) {
                        content.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } while (false);

        return ret;
    }
}
