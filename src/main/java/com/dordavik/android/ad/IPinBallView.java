/*
 * Describes the curtain ad's entry view: a counter it displays, its width and height for a given
 * screen edge, and an alpha fade it can start, stop or step.
 */
package com.dordavik.android.ad;

import com.dordavik.android.ad.util.CurtainAdPosition;

/**
 * The curtain ad's entry view, shown by CurtainBallService.
 */
public interface IPinBallView {
	public void setCounter(int counter);

	public int getCounter();

	public int getViewWidth(CurtainAdPosition type);

	public int getViewHeight(CurtainAdPosition type);

	public void drawAlpha(int alphaDiff);

	public void startDrawAlpha();

	public void stopDrawAlpha();
}
