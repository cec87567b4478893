/*
 * Holds the last connectivity result in mConnected. The result is refreshed by
 * checkConnectionOnDemand or by each CONNECTIVITY_ACTION broadcast received while bound. After
 * each broadcast the receiver calls the listener's available or unavailable method. hasConnection
 * reports false until the first check.
 */
package com.dordavik.android.ad.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Tells its listener when the network comes and goes, while it is bound.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	private boolean mConnected = false;
	/**
	 * Keeps bind and unbind paired: repeated binds register once, and unbind unregisters only a
	 * registered receiver.
	 */
	private boolean mBound = false;
	private OnNetworkAvailableListener mListener;

	public interface OnNetworkAvailableListener {
		public void onNetworkAvailable();

		public void onNetworkUnavailable();
	}

	public void setOnNetworkAvailableListener(OnNetworkAvailableListener listener) {
		mListener = listener;
	}

	public void checkConnectionOnDemand(Context context) {
		mConnected = DeviceInfoManager.getTheManager().isNetworkAvailable(context);
	}

	public boolean hasConnection() {
		return mConnected;
	}

	public void bind(Context context) {
		if (!mBound) {
			mBound = true;
			// CONNECTIVITY_ACTION is sticky, so if such a broadcast exists, onReceive runs right
			// after registering.
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public void unbind(Context context) {
		if (mBound) {
			mBound = false;
			context.unregisterReceiver(this);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		checkConnectionOnDemand(context);
		if (mListener == null) {
			return;
		}
		// Fires on every broadcast, even when the state has not changed since the last one.
		if (mConnected) {
			mListener.onNetworkAvailable();
		} else {
			mListener.onNetworkUnavailable();
		}
	}
}
