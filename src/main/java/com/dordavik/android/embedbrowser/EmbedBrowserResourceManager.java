/*
 * Decodes the browser toolbar's icons from drawable resources through one shared instance that
 * holds the application context. Every getter decodes a new Bitmap on each call, since nothing is
 * cached.
 */
package com.dordavik.android.embedbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dordavik.android.ad.R;

/**
 * The icons of the browser's toolbar.
 */
public class EmbedBrowserResourceManager {
	private static EmbedBrowserResourceManager sManager;
	private final Context mContext;

	public static synchronized EmbedBrowserResourceManager getManager(Context context) {
		if (sManager == null) {
			// The application context keeps the shared instance from holding an Activity; the
			// first caller's context is the one kept.
			sManager = new EmbedBrowserResourceManager(context.getApplicationContext());
		}
		return sManager;
	}

	private EmbedBrowserResourceManager(Context context) {
		mContext = context;
	}

	private Bitmap getIcon(int id) {
		// decodeResource returns null when the resource cannot be decoded as an image.
		return BitmapFactory.decodeResource(mContext.getResources(), id);
	}

	public Bitmap getBackNormalIcon() {
		return getIcon(R.drawable.browser_back_normal);
	}

	public Bitmap getBackDisabledIcon() {
		return getIcon(R.drawable.browser_back_disabled);
	}

	public Bitmap getForwardNormalIcon() {
		return getIcon(R.drawable.browser_forward_normal);
	}

	public Bitmap getForwardDisableIcon() {
		return getIcon(R.drawable.browser_forward_disabled);
	}

	public Bitmap getRefreshNormalIcon() {
		return getIcon(R.drawable.browser_refresh_normal);
	}

	public Bitmap getJumpOutNormalIcon() {
		return getIcon(R.drawable.browser_jumpout_normal);
	}

	public Bitmap getQuitNormalIcon() {
		return getIcon(R.drawable.browser_quit_normal);
	}
}
