/*
 * Gathers device, network, screen, location and app facts from Android system services and returns
 * them as strings, numbers or JSON. A single lazily created instance is handed out by
 * getTheManager, and several values (Android ID, window density, user agent, package name and
 * version) are read once and cached in its fields, which later calls reuse; the caches are filled
 * without locking. Screen size methods combine raw display dimensions with the two density
 * readings, and the ad size methods build on the screen width. Location fields are written through
 * setLocationInfo and setLocErrorType and read back through the matching getters.
 */
package com.dordavik.android.ad.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceInfoManager {
	private static final String LOG_TAG = DeviceInfoManager.class.getSimpleName();
	/**
	 * Shared instance created on the first getTheManager call; the constructor is public, so other
	 * instances with their own caches can still exist.
	 */
	private static DeviceInfoManager dev_info_manager = null;
	private String app_package_name = null;
	private int app_version_code = 0;

	private String android_id = null;
	private String user_agent = null;
	private float density = 0;

	private Location dev_location = null;

	
	private int dev_loc_type = 0;
	
	private int loc_err_type = 0;
	/**
	 * Sets -1 as the 'not yet known' marker: getWindowDensity reads the display only while density
	 * is -1, and the location getters report -1 until a setter has run.
	 */
	public DeviceInfoManager(){
		density = -1;
		dev_loc_type = -1;
		loc_err_type = -1;
	}

	/**
	 * Synchronized so concurrent first calls cannot create two shared instances.
	 */
	public synchronized static DeviceInfoManager getTheManager() {
		if (dev_info_manager == null) {
			dev_info_manager = new DeviceInfoManager();
		}

		return dev_info_manager;
	}
	/**
	 * Caches the Android ID, then returns true only when that ID is still null and the device also
	 * matches the isEmulator test.
	 */
	protected boolean getAndroidIDInfo(Context curr_context){
		if(android_id == null){
			android_id = getAndroidID(curr_context);
		}
		
		return (android_id == null && canGetDevID(curr_context) && "sdk".equalsIgnoreCase(Build.MODEL));
	}
	
	
	public boolean isEmulator(Context curr_context){
		
		// True only when the telephony device ID is empty or all zeros and Build.MODEL equals
		// "sdk" ignoring case.
		return (canGetDevID(curr_context) && "sdk".equalsIgnoreCase(Build.MODEL));
	}
	
	/**
	 * Returns true when the device ID holds no characters other than '0', e.g. "" or "000000";
	 * since getDeviceID turns null into "", an absent ID also yields true.
	 */
	protected boolean canGetDevID(Context curr_context){
		
		String devID = getDeviceID(curr_context);
		
		return (devID==null||devID.replaceAll("0", "").equals(""));
	}

	/**
	 * Produces "unknown" when ACCESS_NETWORK_STATE is denied, when there is no active network, or
	 * for any type other than mobile and Wi-Fi; "wifi" for Wi-Fi; for mobile, the generation from
	 * getNetworkClass plus "/" and the extra info when present, e.g. LTE with extra info
	 * "internet" gives "4G/internet".
	 */
	public String getNetWorkType(Context curr_context) {
		String nwtype = null;
		if(curr_context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED){
			nwtype = "unknown";
			UtilTools.debugLog(LOG_TAG, nwtype);
		}else{
			ConnectivityManager connectivity = (ConnectivityManager) curr_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null) {
				int net_type = info.getType();
				if (net_type == ConnectivityManager.TYPE_MOBILE) {
					String net_name = info.getExtraInfo();
					nwtype = getNetworkClass(info.getSubtype());
					if(net_name != null){
						nwtype += "/" + net_name;
					}
				}else if(net_type == ConnectivityManager.TYPE_WIFI){
					nwtype = "wifi";
				}else{
					nwtype = "unknown";
				}
			} else {
				nwtype = "unknown";
			}
		}
		return nwtype;
	}
	/**
	 * Maps a TelephonyManager subtype to "2G", "3G" or "4G"; any subtype not listed, including
	 * newer ones, falls to "unknown".
	 */
	protected String getNetworkClass(int netType){		
		String nt = "unknown";
		switch (netType) {
		case TelephonyManager.NETWORK_TYPE_GPRS :
		case TelephonyManager.NETWORK_TYPE_EDGE :
		case TelephonyManager.NETWORK_TYPE_CDMA :
		case TelephonyManager.NETWORK_TYPE_1xRTT :
		case TelephonyManager.NETWORK_TYPE_IDEN :
			nt = "2G";
		     break;
		case TelephonyManager.NETWORK_TYPE_UMTS :
		case TelephonyManager.NETWORK_TYPE_EVDO_0 :
		case TelephonyManager.NETWORK_TYPE_EVDO_A :
		case TelephonyManager.NETWORK_TYPE_HSDPA :
		case TelephonyManager.NETWORK_TYPE_HSUPA :
		case TelephonyManager.NETWORK_TYPE_HSPA :
		case TelephonyManager.NETWORK_TYPE_EVDO_B :
		case TelephonyManager.NETWORK_TYPE_EHRPD :
		case TelephonyManager.NETWORK_TYPE_HSPAP :
			nt = "3G";
		     break;
		case TelephonyManager.NETWORK_TYPE_LTE :
			nt = "4G";
		     break;
		default:
			nt = "unknown";
			break;
		}       
		return nt;
	}

	public boolean isNetworkAvailable(Context ctx) {
		boolean res = false;
		
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			UtilTools.debugLog(LOG_TAG, "Get System Connectivity Service Failed.");
		} else {
			// Returns on the first network of any type in the CONNECTED state, not only the active
			// one.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						res = true;
						return res;
					}
				}
			}
		}	    
		
		return res;
	}

	public String getDeviceAndroidID(Context curr_context) {
		return getAndroidID(curr_context);
	}

	public String getDeviceImei(Context curr_context) {
		
		// Gives the device ID only when it is neither empty nor all zeros; otherwise a fixed
		// message string is returned in its place.
		return (!canGetDevID(curr_context)?getDeviceID(curr_context):"no premission get Imei");
	}
	
	/**
	 * Reads Settings.Secure.ANDROID_ID once and keeps it in android_id; a null result is read
	 * again on the next call.
	 */
	protected String getAndroidID(Context curr_context) {
		if(android_id == null){
			android_id = Settings.Secure.getString(curr_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		
		return android_id;
	}

	protected String getDeviceID(Context curr_context) {
		TelephonyManager telMan = (TelephonyManager) curr_context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A null device ID becomes "", so callers of this method never see null.
		String id = telMan.getDeviceId();
		if(id == null){
			id = "";
		}
		return id;
	}
    
	@Deprecated
	public String getIMSI(Context curr_context) {
		TelephonyManager telephonyManager = (TelephonyManager) curr_context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSubscriberId();
		if(imsi == null){
			imsi = "";
		}
		return imsi;
	}

	public String getOrientation(Context curr_context) {
		String rtn_orient = "v";
		WindowManager win_man = (WindowManager) curr_context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = win_man.getDefaultDisplay();
		// Reports "h" for a 90 or 270 degree rotation and "v" for anything else, including 180.
		if ((disp.getRotation() == Surface.ROTATION_90) || (disp.getOrientation() == Surface.ROTATION_270)) {
			rtn_orient = "h";
		}
		return rtn_orient;
	}

	/**
	 * Reads the display density once and keeps it in density; if the first read throws, the -1
	 * marker is returned and the read is tried again next time.
	 */
	public float getWindowDensity(Context curr_context) {
		float rtn_density = 0.0f;
		try{
			if(density==-1){
				WindowManager win_man = (WindowManager) curr_context.getSystemService(Context.WINDOW_SERVICE);
				Display disp = win_man.getDefaultDisplay();
				//numerical representation of the physical density
				DisplayMetrics metrics = new DisplayMetrics();
				disp.getMetrics( metrics );
				rtn_density = metrics.density;
				density = rtn_density;
			}
			
			rtn_density = density;
		}catch(Exception e){
			rtn_density = density;
		}
		return rtn_density;
	}

	/**
	 * Unlike getWindowDensity, reads the resources' metrics on every call with no caching.
	 */
	public float getDensity(Context curr_context) {

		DisplayMetrics displayMetrics = curr_context.getResources()
				.getDisplayMetrics();

		return displayMetrics.density;
	}
	
	public int getScreenWidth(Context curr_context) {
		WindowManager win_man = (WindowManager) curr_context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = win_man.getDefaultDisplay();
		int rtn_width = 0;
		Point size = new Point();
		if(disp!=null){
			// Takes the shorter display side as the width so the value does not change with
			// rotation.
			if(disp.getHeight() > disp.getWidth()){
				rtn_width = disp.getWidth();
			}else{
				rtn_width = disp.getHeight();
			}
		}
		
		// Scales by window density over resource density; with a 480x800 display and both
		// densities 1.5 the ratio is 1 and the result is 480, while 2.0 over 1.5 would give 640.
		rtn_width = (int)Math.round(rtn_width* (getWindowDensity( curr_context)/ getDensity( curr_context)));
		
		return rtn_width;
	}

	public int getScreenHeight(Context curr_context) {
		WindowManager win_man = (WindowManager) curr_context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = win_man.getDefaultDisplay();
		int rtn_height = 0;
		if(disp!=null){
			// Takes the longer display side as the height, the counterpart of getScreenWidth, and
			// scales it by the same density ratio.
			if(disp.getHeight() > disp.getWidth()){
				rtn_height = disp.getHeight();
			}else{
				rtn_height = disp.getWidth();
			}
		}
		
		rtn_height = (int)Math.round(rtn_height* (getWindowDensity( curr_context)/ getDensity( curr_context)));
		
		return rtn_height;
	}
	/**
	 * Raw current display width, with no rotation normalizing and no density scaling.
	 */
	protected int getJSScreenWidth(Context curr_context){
		WindowManager win_man = (WindowManager) curr_context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = win_man.getDefaultDisplay();
		int rtn_width = 0;
		if(disp!=null){
			rtn_width = disp.getWidth();
		}
		
		return rtn_width;
	}
	
	protected int getJSScreenHeight(Context curr_context){
		WindowManager win_man = (WindowManager) curr_context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = win_man.getDefaultDisplay();
		int rtn_height = 0;
		if(disp!=null){
			rtn_height = disp.getHeight();
		}
		
		return rtn_height;
	}
	
	public JSONArray getCellIDInfo(Context curr_context){
		UtilTools.debugLog(LOG_TAG, "Quering CID Info ...");
		JSONArray cellIDInfo = null;
		JSONObject jsonObj = null;
		TelephonyManager tmanager = null;
		try {
			tmanager = (TelephonyManager) curr_context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tmanager != null){
				UtilTools.debugLog(LOG_TAG, "Network Operator: " + tmanager.getNetworkOperator());
				// The operator string needs at least five characters: the first three are parsed
				// as the country code and the next two as the network code, so "46001" gives mcc
				// 460 and mnc 1, the leading zero lost by Integer.valueOf.
				if (tmanager.getNetworkOperator() != null && tmanager.getNetworkOperator().length() >= 5) {
					UtilTools.debugLog(LOG_TAG, "Get Cell Base Info");
					int phoneType = tmanager.getPhoneType();
					// Only GSM phones produce data; CDMA and other types leave the result null.
					switch (phoneType) {
					case TelephonyManager.PHONE_TYPE_GSM:
						GsmCellLocation location = (GsmCellLocation) tmanager.getCellLocation();
						if(location != null){
							int cid = location.getCid();
							int lac = location.getLac();
							int mcc = Integer.valueOf(tmanager.getNetworkOperator().substring(0, 3));
							int mnc = Integer.valueOf(tmanager.getNetworkOperator().substring(3, 5));
							cellIDInfo = new JSONArray();
							jsonObj = new JSONObject();
							jsonObj.put("mcc", mcc+"");
							jsonObj.put("mnc", mnc+"");
							jsonObj.put("lac", lac+"");
							jsonObj.put("cid", cid+"");
							cellIDInfo.put(jsonObj);
							break;
						}
						break;
					 //CDMA 
					case TelephonyManager.PHONE_TYPE_CDMA:
						 break;
					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			cellIDInfo = null;
			return cellIDInfo;
		}
		
		return cellIDInfo;
	}

	/**
	 * Posts the tower's cell ID, area code and country and network codes as a JSON body, joins the
	 * response lines and parses them as JSON; when a "location" object is present, its longitude
	 * and latitude become a Location stored with type 1. Network, parsing and number-format errors
	 * are passed to the caller, and a missing coordinate reaches Double.parseDouble as "" and
	 * throws NumberFormatException.
	 */
	protected void getLocationByCid(int cid, int lac, int mnc, int mcc) throws Exception{
		JSONObject url_arg = new JSONObject();

		url_arg.put("version", "1.1.0");
		url_arg.put("host", "maps.google.com");
		url_arg.put("request_address", true);

		JSONArray tower_arr = new JSONArray();
		JSONObject tower_info = new JSONObject();
		tower_info.put("cell_id", cid);
		tower_info.put("location_area_code", lac);
		tower_info.put("mobile_country_code", mcc);
		tower_info.put("mobile_network_code", mnc);
		tower_arr.put(tower_info);
		url_arg.put("cell_towers", tower_arr);
		
		UtilTools.debugLog("UMOBLocation", "Location send:"+url_arg.toString()); 
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://www.google.com/loc/json");
		StringEntity httpbody = new StringEntity(url_arg.toString());
		httpPost.setEntity(httpbody);
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return;
		}
		BufferedReader read = new BufferedReader(new InputStreamReader(entity.getContent()));
		StringBuffer sbuilder = new StringBuffer();
		String line = read.readLine();
		while (line != null) {
			sbuilder.append(line);
			line = read.readLine();
		}
		if (sbuilder == null) {
			return;
		}

		JSONTokener tokener = new JSONTokener(sbuilder.toString());
		JSONObject jsonobj = new JSONObject(tokener);
		if (jsonobj == null || !jsonobj.has("location")) {
			return;
		}

		//Location info
		String dev_longitude = jsonobj.optJSONObject("location").optString("longitude");
		String dev_latitude = jsonobj.optJSONObject("location").optString("latitude");
		long curr_time = System.currentTimeMillis();
		
		Location dev_loc = new Location("CellID");
		dev_loc.setLongitude(Double.parseDouble(dev_longitude));
		dev_loc.setLatitude(Double.parseDouble(dev_latitude));
		dev_loc.setTime(curr_time);
		// 1 = cell base location
		this.setLocationInfo(dev_loc,curr_time,1);
	}

	/**
	 * Replaces the stored location and its type code; the time argument is not stored.
	 */
	protected void setLocationInfo(Location curr_loc, long curr_time, int loc_type){
		dev_location = curr_loc;

		this.dev_loc_type = loc_type;
	}

	/**
	 * Codes logged here: 0 GPS, 1 cell base, 2 Wi-Fi; -1 from the constructor means none set yet.
	 */
	public int getLocationType(){

		switch (dev_loc_type) {
		case 0:
			UtilTools.debugLog("UMOBLocation", "Get location is GPS");
			break;
		case 1:
			UtilTools.debugLog("UMOBLocation", "Get location is Base");
			break;
		case 2:
			UtilTools.debugLog("UMOBLocation", "Get location is wifi");
			break;
		default:
			UtilTools.debugLog("UMOBLocation", "not available");
			break;
		}

		return dev_loc_type; 
	}
	protected void setLocErrorType(int errortype){
		this.loc_err_type = errortype;
	}

	/**
	 * Returns the stored error code, -1 until setLocErrorType is called; code 2 is returned
	 * without a log line.
	 */
	public int getLocErrorStat(){

		switch (loc_err_type) {
		case 0:
			UtilTools.debugLog("UMOBLocation", "NO");
			break;
		case 1:
			UtilTools.debugLog("UMOBLocation", "No right");
			break;
		case 2:
			break;
		default:
			UtilTools.debugLog("UMOBLocation", "No reason");
			break;
		}
		return loc_err_type;
	}
	
	
	/**
	 * Builds "latitude,longitude", latitude first, e.g. 1.5 and 2.25 give "1.5,2.25"; null for a
	 * null location.
	 */
	public String locationToXY(Location location){
		String rtn_str = null;
		if(location != null){
			StringBuffer sbuffer = new StringBuffer();
			sbuffer.append(location.getLatitude());
			sbuffer.append(",");
			sbuffer.append(location.getLongitude());			
			rtn_str = sbuffer.toString();
			UtilTools.debugLog("UMOBLocation","User coordinates are "+rtn_str);
		}
		return rtn_str;
	}
	/**
	 * On failure the exception is printed and the fields stay unset, so the getters below try
	 * again on their next call.
	 */
	protected void getAppInfo(Context con){
		try {
			PackageManager pacMan =con.getPackageManager();
			if(pacMan != null){
				PackageInfo pacInfo = pacMan.getPackageInfo(con.getPackageName(), 0);
				if(pacInfo != null){
					app_package_name = pacInfo.packageName;
					app_version_code = pacInfo.versionCode;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getAPPPackageName(Context context) {
		if (app_package_name == null) {
			this.getAppInfo(context);
		}

		return app_package_name;
	}
	
	public int getAPPVersionCode(Context context) {
		// Keys on the package name, not the version code, so a failed lookup is retried and then 0
		// is returned.
		if (app_package_name == null) {
			this.getAppInfo(context);
		}
		return app_version_code;
	}
	
	// Ad width tier: 240, 320, 480 or 640 depending on the screen width
	protected int getADWidth(Context con){
		int adWidth = 320;
		if(this.getScreenWidth(con) < 320){
			adWidth = 240;
		}

		else if(this.getScreenWidth(con) >= 480){
			if(this.getScreenWidth(con) < 640){
				adWidth = 480;
			}else{
				adWidth = 640;
			}
		}
		return adWidth;
	}
	
	protected int getADHeight(Context con){
		
		// Maps the width tier to a height: 240 to 38, 320 to 50, 480 to 75, 640 to 100.
		return this.getADWidth(con) <= 240 ? 38
				: (getADWidth(con) <= 320 ? 50
						: (getADWidth(con) <= 480 ? 75
								: 100));
	}
	

	  /**
	   * Queries the preferred APN only when the network type is not "wifi", and returns null on
	   * Wi-Fi; the caller owns a returned cursor and must close it.
	   */
	  public Cursor getDeviceApnCursor(Context con) {
		  Cursor cursorApn = null;
	    String netType = this.getNetWorkType(con);
	    if ((null == netType) || (!netType.equals("wifi")))
	    {
	      String apnUriString = "content://telephony/carriers/preferapn";
	      Uri uri = Uri.parse(apnUriString);
	      ContentResolver cr = con.getContentResolver();
	      cursorApn = cr.query(uri, null, null, null, null);
	    }
	    return cursorApn;
	  }
	  public boolean checkOSVersion(){
		  // True only on API level 3.
		  return Build.VERSION.SDK_INT == Build.VERSION_CODES.CUPCAKE;
	  }
	  public boolean checkOSVersionAdvanced(int deviceVersion, boolean isGreater){

		  // With isGreater the test is SDK_INT >= deviceVersion; without it the test is strictly
		  // greater.
		  if (isGreater) {
			return Build.VERSION.SDK_INT >= deviceVersion;
		}else{
			 return Build.VERSION.SDK_INT > deviceVersion;
		}
	  }
	  public String getOSVersion(){
		  return Integer.toString(Build.VERSION.SDK_INT);
	  }
	  /**
	   * Returns "" when there is no cursor or no rows.
	   */
	  public String getAPN(Context mContext) {
		    Cursor cursor = this.getDeviceApnCursor(mContext);
		    String result = "";
		    if (cursor != null)
		    {
		      if (cursor.getCount() > 0)
		      {
		        cursor.moveToFirst();
		        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no
		        // "apn" column, and the cursor is then left open.
		        result = cursor.getString(cursor.getColumnIndexOrThrow("apn"));
		      }
		      cursor.close();
		    }
		    return result;
		  }

	  /**
	   * Builds a comma-separated string once per instance, so a later carrier change is not seen;
	   * commas inside values become "_". Release "4.4", model "X" and carrier "Y" give
	   * "android,,4.4,,X,Y,,,".
	   */
	  public String getUserAgent(Context con)
	  {
	    if (this.user_agent == null)
	    {
	      StringBuffer sb = new StringBuffer();
	      sb.append("android");
	      sb.append(",");
	      sb.append(",");

	      if (Build.VERSION.RELEASE.length() > 0)
	        sb.append(Build.VERSION.RELEASE.replaceAll(",", "_"));
	      else {
	        // An empty release string is replaced by "1.5" so the field is never blank.
	        sb.append("1.5");
	      }
	      sb.append(",");
	      sb.append(",");

	      String deviceModel = Build.MODEL;
	      if (deviceModel.length() > 0) {
	        sb.append(deviceModel.replaceAll(",", "_"));
	      }
	      sb.append(",");

	      TelephonyManager telephonyManager = (TelephonyManager)con.getSystemService(Context.TELEPHONY_SERVICE);
	      String carrier = telephonyManager.getNetworkOperatorName();
	      if (carrier != null)
	        sb.append(carrier.replaceAll(",", "_"));
	      sb.append(",");
	      sb.append(",");
	      sb.append(",");

	      this.user_agent = sb.toString();
	      UtilTools.debugLog(LOG_TAG, "getUserAgent:" + this.user_agent);
	    }
	    return this.user_agent;
	  }
	  protected boolean checkPackageInstalled(Context context, String pkgName)
	  {
	    // A null or empty name counts as not installed without a package manager lookup.
	    if ((pkgName != null) && (!pkgName.equals("")))
	      try
	      {
	        PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);

	        if (pkgInfo != null) {
	          UtilTools.debugLog(this, "Already insalled pkgName=" + pkgName);
	          return true;
	        }
	      }
	      catch (PackageManager.NameNotFoundException e)
	      {
	        return false;
	      }
	    return false;
	  }
	  
	  /**
	   * Uses the label resource when its id is non-zero, otherwise the non-localized label; if
	   * both are absent the result is null, and a failed lookup returns the fixed fallback string.
	   */
	  public String getPkgLable(Context context){
		  String label = "SDKGetAppNameError";
		  PackageManager pkgMgr = context.getPackageManager();
		  String pkgName = context.getPackageName();
		  ApplicationInfo appInfo = null;
		  try {
			  appInfo = pkgMgr.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			  if (appInfo == null) {
				  return label;
			  }
		  } catch (Exception e) {
			  return label;
		  }
		  int labelRes = appInfo.labelRes;
		  CharSequence labelText;
		  if (labelRes != 0) {
			  labelText = context.getResources().getString(labelRes);
		  }else{
			  labelText = appInfo.nonLocalizedLabel;
		  }
		  label = labelText != null ? labelText.toString() : null;
		  return label;
	  }
	/**
	 * Returns "" when there is no Wi-Fi manager or connection info, or when a call throws.
	 */
	public String getMAC(Context con) {
		String macAddress = "";
		try {
			WifiInfo info = null;
			WifiManager wifiMgr = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
			info = wifiMgr == null ? null: wifiMgr.getConnectionInfo();
			if(info != null){
				macAddress = info.getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}
	/**
	 * Returns the first non-loopback address of any interface, which can be IPv6; null when none
	 * exists or the interfaces cannot be listed.
	 */
	public String getLocalIpAddress(){
		try {

			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {

				NetworkInterface intf=en.nextElement();
				
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();) {
					
					InetAddress inetAddress = enumIpAddr.nextElement();
					
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			UtilTools.debugLog("WifiPreference IpAddress", ex.toString());
		}
		return null;
	}
	
	/**
	 * Like getLocalIpAddress but skips any address that InetAddressUtils does not accept as IPv4;
	 * "" when none is found, and a fixed error string when the interfaces cannot be listed.
	 */
	public static String getLocalIpAddressV4() {

	    String ipV4Address="";
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
	                	ipV4Address = inetAddress.getHostAddress();
	                    return ipV4Address;
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    	ipV4Address = "ip is error";
	    }
	    return ipV4Address;
	}
}
