package com.dordavik.android.ad.util.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The dim panel behind the floating ads.
 */
public class BackgroudPanel extends View {
	public BackgroudPanel(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}
}
