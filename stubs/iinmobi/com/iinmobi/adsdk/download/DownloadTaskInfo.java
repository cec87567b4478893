/*
 * Stand-in for the outside library com.iinmobi.adsdk: the state of one app download, sent with
 * the download-update broadcast.
 */
package com.iinmobi.adsdk.download;

import java.io.Serializable;

public class DownloadTaskInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_DONE = 3;
	public static final int STATE_FAILED = 4;

	public String packageName;
	public int state;
	public long fileDownLoadSize;
	public long fileTotalSize;
	/** Bytes a second. */
	public long downLoadSpeed;
	public int isUserPause;
}
