package com.brivanix.sdk.file.download;

import android.content.ContentValues;

/**
 * Interface definition for a callback to be invoked regarding a download.
 */
public interface DownloadCallback {
	/**
	 * Notifies that the given download task has changed.
	 */
	void onTaskChanged(DownloadInfo info);

	/**
	 * Updates the current bytes or other information about this download.
	 * 
	 * @param info the current download
	 * @param values the values to update
	 * */
	void onValuesUpdate(DownloadInfo info, ContentValues values);

	/**
	 * Updates the status of this download.
	 * 
	 * @param info the current download
	 * @param code the new status
	 * @param values further values to update, null if there are none
	 * */
	void onStatusUpdate(DownloadInfo info, int code, ContentValues values);

	/**
	 * Unlike the methods above, this receives a ThumbTask rather than a DownloadInfo.
	 * DirDownloadTask never calls it.
	 */
	void onItemResult(ThumbTask info, boolean success);
}
