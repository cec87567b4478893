/*
 * Stand-in for the outside library com.iinmobi.adsdk: keeps each user action as a line of the
 * file action_log.txt in the app's files dir.
 */
package com.iinmobi.adsdk.log;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

public class LogStoreManager {
	public static final String LOG_FILE = "action_log.txt";

	public static synchronized void setActionLog(Context context, int type, int gp, String action, String uid,
			String packageName, String from) {
		String line = System.currentTimeMillis() + "\t" + type + "\t" + gp + "\t" + action + "\t" + uid + "\t"
				+ packageName + "\t" + from + "\n";
		try {
			FileOutputStream out = context.openFileOutput(LOG_FILE, Context.MODE_APPEND);
			out.write(line.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
