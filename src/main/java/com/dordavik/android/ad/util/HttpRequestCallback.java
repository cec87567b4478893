package com.dordavik.android.ad.util;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

/**
 * Answer of an HTTP request made by HttpRequestHelper or HttpPostHelper, called on the request's
 * thread.
 */
public interface HttpRequestCallback {
	public void onRequestReceived(ByteBuffer receiveData, HttpURLConnection connection) throws FileNotFoundException;

	public void onRequestFailed(int errorCode);
}
