/*
 * Stand-in for the outside library com.iinmobi.adsdk: the app's uid, the package installer and
 * toasts.
 */
package com.iinmobi.adsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.UUID;

public class AndroidUtils {
	/** A random id made once for this app and kept in its preferences. */
	public static String createUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("adsdk", Context.MODE_PRIVATE);
		String uid = prefs.getString("uid", null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			prefs.edit().putString("uid", uid).apply();
		}
		return uid;
	}

	public static void installedApk(Context context, File file, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void Toast(Context context, String text) {
		android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
	}
}
