/*
 * Shows a count as white centred text on a red oval, with 4 dp of side padding converted to pixels
 * (8 px at density 2). setCounter writes the number and sets the badge to GONE, taking no layout
 * space, unless the count is above 0, so 0 and negative counts are hidden.
 */
package com.dordavik.android.ad.util.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The red badge that counts the new apps; hidden at 0.
 */
public class PinBadgeView extends TextView {
	public static final int FONT_SIZE = 12;

	public PinBadgeView(Context context, int counter) {
		super(context);
		ShapeDrawable background = new ShapeDrawable(new OvalShape());
		background.getPaint().setColor(Color.RED);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		// setTextSize with a bare number is in scaled pixels, so the 12 follows the user's font
		// scale.
		setTextSize(FONT_SIZE);
		setGravity(Gravity.CENTER);
		int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
		setCounter(counter);
	}

	public void setCounter(int counter) {
		setText(String.valueOf(counter));
		setVisibility(counter > 0 ? VISIBLE : GONE);
	}
}
