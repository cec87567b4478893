package com.dordavik.android.ad;

import android.content.Context;

import com.dordavik.android.ad.util.DeviceInfoManager;

/**
 * The size of an ad in density independent units.
 */
public class AdSize {
	/** Fit the ad into half of the screen. */
	public static final AdSize HALF_SCREEN_FLAG = new AdSize(-2, -2);
	/** Fit the ad into the whole screen. */
	public static final AdSize FULL_SCREEN_FLAG = new AdSize(-1, -1);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Reads a size written as "320x50".
	 */
	public static AdSize createAdSize(String size) {
		String[] parts = size.trim().toLowerCase().split("x");
		return new AdSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Scales this size, keeping its ratio, to fit half or all of the screen.
	 */
	public AdSize findFitSize(Context context, AdSize flag) {
		DeviceInfoManager device = DeviceInfoManager.getTheManager();
		float density = device.getDensity(context);
		float screenWidth = device.getScreenWidth(context) / density;
		float screenHeight = device.getScreenHeight(context) / density;
		if (device.getOrientation(context).equals("h")) {
			float swap = screenWidth;
			screenWidth = screenHeight;
			screenHeight = swap;
		}
		if (HALF_SCREEN_FLAG.equals(flag)) {
			screenWidth = screenWidth / 2;
			screenHeight = screenHeight / 2;
		}
		float scale = Math.min(screenWidth / width, screenHeight / height);
		return new AdSize(Math.round(width * scale), Math.round(height * scale));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AdSize)) {
			return false;
		}
		AdSize other = (AdSize) obj;
		return width == other.width && height == other.height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}
}
