/*
 * Receives the bitmap DownloadImageTask has just shown, only after a successful decode.
 */
package com.dordavik.android.ad;

import android.graphics.Bitmap;

public interface IDownloadImageTaskCallback {
	public void onDownloadFinished(Bitmap result);
}
