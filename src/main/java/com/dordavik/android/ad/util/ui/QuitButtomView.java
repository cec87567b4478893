/*
 * A button labelled Close in white on the quit_button drawable; click handling is left to the code
 * that adds it.
 */
package com.dordavik.android.ad.util.ui;

import android.app.Activity;
import android.graphics.Color;
import android.widget.Button;

import com.dordavik.android.ad.R;

/**
 * The interstitial ad's close button.
 */
public class QuitButtomView extends Button {
	public QuitButtomView(Activity activity) {
		super(activity);
		setText("Close");
		setTextColor(Color.WHITE);
		setBackgroundResource(R.drawable.quit_button);
	}
}
