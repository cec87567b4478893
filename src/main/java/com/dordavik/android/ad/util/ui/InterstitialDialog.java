package com.dordavik.android.ad.util.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * The interstitial ad's dialog: no frame of its own, closed by the back key.
 */
public class InterstitialDialog extends Dialog {
	public InterstitialDialog(Activity activity) {
		super(activity);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
	}
}
