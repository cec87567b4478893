/*
 * Stand-in for the outside library com.iinmobi.adsdk: the notifications of finished downloads,
 * one per package, whose id is the package name's hash code.
 */
package com.iinmobi.adsdk.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class DownloadNotification {
	private static final String CHANNEL_ID = "adsdk_download";
	private static DownloadNotification sInstance;
	private final Context mContext;
	private final NotificationManager mManager;

	public static synchronized DownloadNotification getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadNotification(context.getApplicationContext());
		}
		return sInstance;
	}

	private DownloadNotification(Context context) {
		mContext = context;
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	public void showCompledNotification(String name) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
		Notification notification = builder
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle(name)
				.setContentText("Installed")
				.setAutoCancel(true)
				.build();
		mManager.notify(name.hashCode(), notification);
	}

	public void removeNotification(int id) {
		mManager.cancel(id);
	}
}
