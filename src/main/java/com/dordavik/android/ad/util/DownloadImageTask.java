/*
 * On a background thread, fetches urls[0] with 10 s connect and read timeouts, streams the body
 * into mFile and decodes that file. On the main thread, onPostExecute puts a non-null bitmap into
 * the ImageView and then informs the callback. A non-200 answer, an exception or an undecodable
 * file all yield null, and then neither the view nor the callback is touched.
 */
package com.dordavik.android.ad.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dordavik.android.ad.IDownloadImageTaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into a file, shows it in the ImageView and calls the callback.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	private static final String LOG_TAG = DownloadImageTask.class.getSimpleName();
	private final ImageView mImageView;
	private final File mFile;
	private final IDownloadImageTaskCallback mCallback;

	public DownloadImageTask(ImageView imageView, File file, IDownloadImageTaskCallback callback) {
		mImageView = imageView;
		mFile = file;
		mCallback = callback;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// A non-200 answer returns before mFile is opened, so the file is left as it was.
			if (connection.getResponseCode() != 200) {
				return null;
			}
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(mFile);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.close();
			in.close();
			connection.disconnect();
			// decodeFile gives null for content that is not an image, which onPostExecute treats
			// like a failed download.
			return BitmapFactory.decodeFile(mFile.getAbsolutePath());
		} catch (Exception e) {
			UtilTools.debugLog(LOG_TAG, e.toString());
			// Removes a partly written file so a broken image is not left behind.
			mFile.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result == null) {
			return;
		}
		mImageView.setImageBitmap(result);
		// The callback is optional and runs only after the view already shows the image.
		if (mCallback != null) {
			mCallback.onDownloadFinished(result);
		}
	}
}
