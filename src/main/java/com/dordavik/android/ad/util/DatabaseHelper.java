/*
 * Stores impression and click rows in one SQLite table, through a single app-wide helper whose
 * methods that touch the database are synchronized on that one instance. Each row gets
 * UtilTools.getTimestamp when inserted. checkHasTranslog tells whether any rows exist, queryLog
 * returns rows up to a stamp as JSON, and removeLog deletes with the same inclusive cut-off.
 * Calling removeLog with the stamp given to queryLog therefore removes every row that query
 * returned.
 */
package com.dordavik.android.ad.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the impression and click logs of the ads until they are sent to the log service.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "adsdk_log.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_LOG = "ad_log";
	private static final String TYPE_IMPRESSION = "impression";
	private static final String TYPE_CLICK = "click";
	private static DatabaseHelper sHelper;

	public static synchronized DatabaseHelper getHelper(Context context) {
		if (sHelper == null) {
			// Keeps the application context, so the shared helper holds no Activity; the first
			// caller's context decides which one.
			sHelper = new DatabaseHelper(context.getApplicationContext());
		}
		return sHelper;
	}

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " type TEXT NOT NULL, campaign_id TEXT, stamp INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops all unsent logs and recreates the empty table.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOG);
		onCreate(db);
	}

	public void impressionLog(String campaignId, Context context) {
		insertLog(TYPE_IMPRESSION, campaignId);
	}

	public void clickLog(String campaignId) {
		insertLog(TYPE_CLICK, campaignId);
	}

	/**
	 * campaign_id may be null, which its column allows; type and stamp are NOT NULL and always
	 * filled here.
	 */
	private synchronized void insertLog(String type, String campaignId) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("campaign_id", campaignId);
		values.put("stamp", UtilTools.getTimestamp());
		getWritableDatabase().insert(TABLE_LOG, null, values);
	}

	public synchronized boolean checkHasTranslog() {
		// COUNT(*) always yields exactly one row, so moveToFirst lands on it even when the table
		// is empty.
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_LOG, null);
		c.moveToFirst();
		boolean has = c.getInt(0) > 0;
		c.close();
		return has;
	}

	/**
	 * The logs made up to stamp, oldest first.
	 */
	public synchronized JSONArray queryLog(long stamp) {
		JSONArray logs = new JSONArray();
		Cursor c = getReadableDatabase().rawQuery("SELECT type, campaign_id, stamp FROM " + TABLE_LOG
				+ " WHERE stamp <= ? ORDER BY _id", new String[] { String.valueOf(stamp) });
		try {
			while (c.moveToNext()) {
				JSONObject log = new JSONObject();
				log.put("type", c.getString(0));
				// A null campaign_id makes org.json's put drop the key, so such entries have no
				// campaign_id field.
				log.put("campaign_id", c.getString(1));
				log.put("stamp", c.getLong(2));
				logs.put(log);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			c.close();
		}
		return logs;
	}

	public synchronized void removeLog(long stamp) {
		getWritableDatabase().delete(TABLE_LOG, "stamp <= ?", new String[] { String.valueOf(stamp) });
	}
}
