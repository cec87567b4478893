package com.dordavik.android.ad;

import android.content.Context;

import com.iinmobi.adsdk.utils.StringUtils;
import com.dordavik.android.ad.exception.AdMasterAuthException;
import com.dordavik.android.ad.util.HttpRequestCallback;
import com.dordavik.android.ad.util.HttpRequestHelper;
import com.dordavik.android.ad.util.UtilTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * The ad network's publisher check. The network answers the pub with the SDK's config, which is
 * kept in the verify file of the app's files dir.
 */
public class AdMasterService {
	private static final String LOG_TAG = AdMasterService.class.getSimpleName();
	public static String VERIFY_URI = "http://admaster.example/sdk/verify";
	public static String VERIFY_FILE = "admaster.key";
	/** Minutes the verify file stays valid. */
	public static int EXPIRE_TIME = 24 * 60;

	private final Context mContext;
	private final IAd mAd;

	public AdMasterService(Context context, IAd ad) {
		mContext = context;
		mAd = ad;
	}

	public File checkVerifyFile() {
		return new File(mContext.getFilesDir(), VERIFY_FILE);
	}

	public boolean isExpire() {
		File keyfile = checkVerifyFile();
		long age = new Date().getTime() - keyfile.lastModified();
		return !keyfile.exists() || age >= EXPIRE_TIME * 60 * 1000L;
	}

	/**
	 * Asks the network to check the pub; the answer is saved and CONFIG_ON_LOADED is sent to the
	 * ad.
	 */
	public void verify() throws AdMasterAuthException {
		String pub = UtilTools.getPubFromApplicationInfo(mAd.getAdRequest(), mContext);
		if (StringUtils.isEmpty(pub)) {
			throw new AdMasterAuthException("No pub for the Ad Master...");
		}
		String url;
		try {
			url = VERIFY_URI + "?pub=" + URLEncoder.encode(pub, "UTF-8");
		} catch (IOException e) {
			throw new AdMasterAuthException(e.toString());
		}
		UtilTools.debugLog(LOG_TAG, "Verify " + url);
		new HttpRequestHelper(mContext).requestByGet(url, new HttpRequestCallback() {
			@Override
			public void onRequestReceived(ByteBuffer receiveData, HttpURLConnection connection) {
				try {
					FileOutputStream fos = new FileOutputStream(checkVerifyFile());
					fos.write(receiveData.array());
					fos.close();
					mAd.SendMessage(AdBaseView.CONFIG_ON_LOADED);
				} catch (IOException e) {
					UtilTools.debugLog(LOG_TAG, e.toString());
				}
			}

			@Override
			public void onRequestFailed(int errorCode) {
				UtilTools.debugLog(LOG_TAG, "Verify failed: " + errorCode);
			}
		});
	}
}
