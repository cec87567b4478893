package com.dordavik.android.ad.util;

/**
 * The screen edge where the curtain ad's entry sits.
 */
public enum CurtainAdPosition {
	LEFT, RIGHT, TOP, BOTTOM
}
