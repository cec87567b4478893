/*
 * Stand-in for the outside library com.iinmobi.adsdk: the host's app-wall entrance view.
 */
package com.iinmobi.adsdk.ui;

import android.content.Context;
import android.widget.ImageView;

public class AppEntranceView extends ImageView {
	public AppEntranceView(Context context) {
		super(context);
	}

	public void setClickEnable(boolean enable) {
		setClickable(enable);
		setEnabled(enable);
	}
}
