/*
 * Static helpers for an ad SDK: tag-gated logging, publisher-code lookup, MD5 hex digests, a
 * signed upload of queued log entries, caching of downloaded images as data-URI text files,
 * address and installed-package checks, and query-string parsing. transferLog is the one method
 * that chains the others. It stamps the batch with getTimestamp and signs it with md5. On an empty
 * reply it removes the stored log keyed by that same stamp. The class keeps no state of its own
 * beyond the log tag; each method works from its arguments and the SDK singletons it reads.
 */
package com.dordavik.android.ad.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.iinmobi.adsdk.utils.StringUtils;
import com.dordavik.android.ad.AdRequest;
import com.dordavik.android.ad.AdSDKConfig;
import com.dordavik.android.embedbrowser.EmbedBrowserWebView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilTools {
	
	/**
	 * Every log helper below writes under this one tag and first asks Log.isLoggable at the
	 * matching level, so what reaches logcat depends on the level configured for this tag.
	 */
	private static final String LOG_TAG = "UMOBSDK";
	
	/**
	 * True only when the whole string is one or more ASCII digits: "42" passes, while "", "-1",
	 * "1.5" and " 7" fail. The pattern is compiled again on each call.
	 */
	public static boolean isNumber(String val){
	    Pattern pattern = Pattern.compile("[0-9]+"); 
	    return pattern.matcher(val).matches();  		
	}
	
	
	
	/**
	 * 调试日志
	 * @param msg
	 */
	public static void debugLog(String msg) {
		if(Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, msg);
		}
	}
	
	/**
	 * 调试日志
	 * @param msg
	 */
	public static void debugLog(Object obj, String msg) {
		// The Object variants prefix the message with obj.toString() and ">", so obj must not be
		// null.
		debugLog(obj.toString()+">"+msg);
	}
	
	/**
	 * 日志
	 * @param msg
	 */
	public static void infoLog(String msg) {
		if(Log.isLoggable(LOG_TAG, Log.INFO)) {
			Log.i(LOG_TAG, msg);
		}
	}
	
	/**
	 * 日志
	 * @param msg
	 */
	public static void infoLog(Object obj, String msg) {
		infoLog(obj.toString()+">"+msg);
	}
	
	/**
	 * 警告
	 * @param msg
	 */
	public static void warnLog(String msg) {
		if(Log.isLoggable(LOG_TAG, Log.WARN)) {
			Log.w(LOG_TAG, msg);
		}
	}
	
	/**
	 * 警告
	 * @param msg
	 */
	public static void warnLog(Object obj, String msg) {
		warnLog(obj.toString()+">"+msg);
	}
	
	/**
	 * 错误
	 * @param msg
	 */
	public static void errorLog(String msg) {
		if(Log.isLoggable(LOG_TAG, Log.ERROR)) {
			Log.e(LOG_TAG, msg);
		}
	}
	
	
	/**
	 * 错误
	 * @param msg
	 */
	public static void errorLog(Object obj, String msg) {
		errorLog(obj.toString()+">"+msg);
	}

	
	
	/**
	 * 获取Application中的Metadata
	 * 获取 pub简码
	 * @param adparam
	 * @param ctx
	 */
	public static String getPubFromApplicationInfo( AdRequest  adparam, Context ctx ){
		String pub = "";
		PackageManager mPackageManager = ctx.getPackageManager();
		
		
		// A publisher code set on the request takes precedence; only an empty one falls back to
		// the application meta-data entry "pubInfo" from the manifest.
		if( !StringUtils.isEmpty( adparam.getPub()) ) 
				pub = adparam.getPub() ;
		else{
			try {
				ApplicationInfo app = mPackageManager
						.getApplicationInfo(ctx.getPackageName(),
								PackageManager.GET_META_DATA);
				Bundle bundle = app.metaData;
				// Bundle.getString returns null for an absent key, so the result can be null here,
				// while a lookup that throws leaves the initial "".
				pub = bundle.getString( "pubInfo" );
			} catch (PackageManager.NameNotFoundException e) {
	       }catch(Exception e){
				e.printStackTrace(); 
			}
		}
		
		return pub;
	}
	
	public static void toast(Context context, String msg) {
	}
	
	
	public static void benchmark(Context mCtx, String title, Object msg){
    	// The context is put on BanchmarkLogger's static field first, so it is already in place
    	// when i() runs.
    	BanchmarkLogger.mContext = mCtx;
    	BanchmarkLogger.i(title, msg);

    }
    
    
	public static long getTimestamp(){
    		long ts = 0; 
    		
	    	// Milliseconds since the epoch for the current instant; the Calendar and Timestamp
	    	// steps give the same value as date.getTime().
	    	Calendar cal = Calendar.getInstance();    	
	    	Date date=cal.getTime();    		
	    	Timestamp timestamp = new Timestamp(date.getTime());    		
	    		
	    	ts = timestamp.getTime();
    		    		
    		return ts;    		
    }
    
    
    public static String md5(String string) {
	    byte[] hash;
	    
	    try {
	        hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	    
	    // Two lowercase hex characters per byte, so a 16-byte MD5 digest gives 32 characters. b &
	    // 0xFF turns a signed byte such as -1 into 255 ("ff"), and values below 0x10 get a leading
	    // zero, so 10 becomes "0a" rather than "a".
	    StringBuilder hex = new StringBuilder(hash.length * 2);
	    for (byte b : hash) {
	        if ((b & 0xFF) < 0x10) 
	        	hex.append("0");
	        hex.append(Integer.toHexString(b & 0xFF));
	    }
	    return hex.toString();
	}
    
    
    public static void transferLog(final JSONArray data, final AdRequest ad, final Context mContext) {
	  	  AdSDKConfig  adSDK = AdSDKConfig.getInstance();
	      final HttpPostHelper httpPost = new HttpPostHelper(mContext);

	      final JSONObject param = new JSONObject();
	      final JSONObject userinfo = new JSONObject();
	      StringBuilder dataString = new StringBuilder();
	      final String logkey = "amOX5msMvWA/t8E7rL/Hrg==";
	      final long stamp = UtilTools.getTimestamp();
	      // random is the first 24 hex characters of the MD5 of the stamp's decimal text; it is
	      // not put into param, and only stamp, from which it is derived, is sent.
	      final String random = UtilTools.md5(stamp+"").substring(0,24);
	      
	      DeviceInfoManager dm = DeviceInfoManager.getTheManager();
	      
	      try {
	    	  userinfo.put("deviceid", dm.getDeviceAndroidID(mContext) );
	    	  userinfo.put("pub",ad.getPub()); 
	      } catch (JSONException e1) {
	    	  e1.printStackTrace(); 
	      }
		
	      // The signed text is every array element's string form, joined with no separator. An
	      // element that fails to read is logged and skipped, so it is left out of the signature
	      // but still sent in "content".
	      for(int i = 0 ;  i < data.length(); i ++ ) {
	    	  try {
				dataString.append(data.getString(i ));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	      }
	      
	      // The signature input is the joined content, then logkey, then random; changing the
	      // order or adding a separator changes the digest.
	      String md5 = UtilTools.md5(dataString.toString().concat(logkey).concat( random ));
  	      try {
				param.put("logkey", logkey);
				param.put("userinfo", userinfo);
				param.put("content", data);
				param.put("stamp", stamp);
				param.put("md5", md5);
				param.put("encrypt", 1);
        	
				// Posts to the LOG_SERVICE_URI config value, with "" as the default when it is
				// unset. A failed request does nothing, so the stored log is not removed here.
				httpPost.requestByPost( adSDK.getConfig( AdSDKConfig.ConfigKey.LOG_SERVICE_URI ,"")  , new HttpRequestCallback() {
					
					@Override
					public void onRequestReceived(ByteBuffer data,HttpURLConnection httpConnection) throws FileNotFoundException {
			    		// an empty response means the log was accepted
			    		if( data.capacity() == 0 ){
							// The entry removed is the one keyed by this call's stamp, captured
							// before the request was sent.
							DatabaseHelper.getHelper(mContext).removeLog(stamp);
			    		}
					}
					
					@Override
					public void onRequestFailed(int errorType) {
						
					}
				}, param);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    }  
    
    
    
    public static String saveAdFile(ByteBuffer data,HttpURLConnection httpConnection,Context mContext) throws IOException{
    	//save cache image
		String encode = Base64.encodeToString(data.array(), Base64.NO_WRAP);
		// The whole backing array of data is Base64-encoded without line breaks. If the URL path,
		// query included, contains a name ending in .jpg, .jpeg, .png or .gif, that name becomes
		// the file name; for example, "/img/ad-3.png?v=2" gives "ad-3.png".
		Pattern p = Pattern.compile("(([\\w-]*)\\.(jpg|jpeg|png|gif))");
		// Without such a name, the file is "." followed by the first 32 encoded characters once
		// '/' has been removed.
		String filename = ".".concat(encode.replace("/",	"").substring(0, 32));
        Matcher m = p.matcher(httpConnection.getURL().getFile());        
        if( m.find()  ) {   
        	filename = m.group(1) ; 
        }
        
        // The file holds text, not image bytes: a data URI of the form "data:<content
        // type>;base64,<encoded body>". It is written to app-private storage, replacing any file
        // of the same name, and the bare name is returned, relative to the app's files directory.
        encode = "data:"+httpConnection.getContentType()+";base64,"+encode.trim();
        FileOutputStream storage = mContext.openFileOutput(filename,Context.MODE_PRIVATE);
		PrintStream ps = new PrintStream(storage);
		ps.write(encode.getBytes());
		ps.close();
		
		return filename;
    }
    
    
    /**
     * save cache file
     * @param data
     * @param httpConnection
     * @param mContext
     * @throws IOException
     */
    public static String saveFile(ByteBuffer data,HttpURLConnection httpConnection,Context mContext) throws IOException{
    	//save cache image
		String encode = Base64.encodeToString(data.array(), Base64.NO_WRAP);
		// Same naming and data-URI format as saveAdFile, so both methods write the same file for
		// the same response.
		Pattern p = Pattern.compile("(([\\w-]*)\\.(jpg|jpeg|png|gif))");
        String filename = ".".concat(encode.replace("/",	"").substring(0, 32));
        Matcher m = p.matcher(httpConnection.getURL().getFile());        
        if( m.find()  ) {   
        	filename = m.group(1) ; 
        }
        encode = "data:"+httpConnection.getContentType()+";base64,"+encode.trim();
        FileOutputStream storage = mContext.openFileOutput(filename,Context.MODE_PRIVATE);
		PrintStream ps = new PrintStream(storage);
		ps.write(encode.getBytes());
		ps.close();
		
		return filename;
    }
    
    
    
    public static String getRealIp(Context mContext){
    	String ip = "0.0.0.0";
    	
    	DeviceInfoManager dm = DeviceInfoManager.getTheManager();
    	
    	String network = dm.getNetWorkType(mContext);
    	// Any network type other than "gprs" uses the configured REMOTE_IP. The "gprs" case reads
    	// a local address instead: through getLocalIpAddressV4 when dm.checkOSVersionAdvanced(14,
    	// true) holds, and getLocalIpAddress otherwise.
    	if( network !=  "gprs" ) {
	    	AdSDKConfig ad = AdSDKConfig.getInstance();
	    	ip = ad.getConfig( AdSDKConfig.ConfigKey.REMOTE_IP, "0.0.0.0" );
    	}else  {
	    	if( dm.checkOSVersionAdvanced(14, true) ) {
	    		ip = DeviceInfoManager.getLocalIpAddressV4();
	    	}else{
	    		ip = dm.getLocalIpAddress();
	    	}
    	}
    	
    	
    	return ip;
    }
    
    
    /**
     * 获取使用UA
     */
    public static String getUA(Activity activity) {
    	return EmbedBrowserWebView.getUA( activity );
    }
    
    
    /**
     * 是否安装谷歌市场
     * @param context
     * @return
     * @throws PackageManager.NameNotFoundException
     */
    public static boolean isInstallMarketGp(Context context) throws PackageManager.NameNotFoundException {
    	boolean isInstall = false;
    	
    	String GoogleMarketPkg = "com.android.vending";
    	// Returns true or throws: createPackageContext raises NameNotFoundException when the named
    	// package is absent, so callers learn "not installed" from the exception rather than from
    	// a false result.
    	context.createPackageContext(GoogleMarketPkg, Context.CONTEXT_IGNORE_SECURITY);
    	isInstall = true;
    	
    	return isInstall;
    }
   
    
    public static boolean isInstallNineApps(Context context) throws PackageManager.NameNotFoundException {
    	 boolean isInstall = false;
    	 
    	 String kNineAppMarketPkg = "com.mobile.android.indiapp";
    	 // Same check as isInstallMarketGp, for a different package name.
    	 context.createPackageContext(kNineAppMarketPkg, Context.CONTEXT_IGNORE_SECURITY);
    	 isInstall = true;
    	 
    	 return isInstall;
    }
    
    
    /**
     * 将url的QueryString 转成map,
     * 如： 传入参数 a=123&b=200拆分后 获取 key=>value :a=>123, b=>200
     * @param query
     * @return
     */
    public static Map<String, String> getQueryMap(String query) {
    	
        // Values are not URL-decoded. A key without "=" maps to "", a repeated key keeps its last
        // value, and only the text between the first and second "=" is kept; for example,
        // "a=1&b&a=2=3" gives a=>"2", b=>"". An empty query gives the single entry ""=>"".
        String[] list = query.split("&");
        Map<String, String> map = new HashMap<String, String>();
        
        for (String item : list) {
            String[] pair = item.split("=");
            String name = pair[0];
            String value = pair.length > 1 ? pair[1] : "";
            map.put(name, value);
        }
        
        return map;
    }
    
    
    
}
