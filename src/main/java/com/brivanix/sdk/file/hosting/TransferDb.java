/*
 * Keeps upload records in the content provider at DmTransferManager.UPLOAD_CONTENT_URI.
 * ensureRecord looks for an existing row through queryRecord in mode 1 and inserts one through
 * insertRecord only when none is found. createRecord always inserts. queryRecord picks one of four
 * selections and copies the first matching row into a TransferRecord whose recordId stays -1 when
 * nothing matches.
 */
package com.brivanix.sdk.file.hosting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.file.model.FileInfoFactory.FileInfo;

public class TransferDb {

	/**
	 * queryRecord reads columns by name from this projection, so each column it looks up must be
	 * listed here.
	 */
	private static final String[] PROJECTION = { "_id", "_key", "title", "elapse", "status" };

	public static class TransferRecord {
		public long recordId;
		public String key;
		public long elapsedTime;
		public String device;
		public String category;
		public String title;
		public int status;
		
		public long createTime;
		public long currentBytes;
		public long threadId;
		public Object sourceEntry;
		public Object connection;
		public boolean cancelled;

		/**
		 * Identity rests on threadId alone, so two records with the same threadId are equal even
		 * if their recordId values differ.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (threadId ^ (threadId >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			TransferRecord other = (TransferRecord) obj;
			if (threadId != other.threadId)
				return false;
			return true;
		}
	}

	/**
	 * A new row starts pending, with zero current bytes and zero elapse. The identifier fills both
	 * url and thumb, and the path fills both path and _key. The id is parsed from the last path
	 * segment of the returned Uri, or -1 comes back when the insert yields no Uri.
	 */
	private static long insertRecord(Context context, FileInfo aFileInfo, String toDevId, String toName) {

		ContentValues values = new ContentValues();
		values.put("createtime", System.currentTimeMillis());
		values.put("device", toDevId);
		values.put("category", aFileInfo.category);
		values.put("url", aFileInfo.identifier);
		values.put("path", aFileInfo.path);
		values.put("_key", aFileInfo.path);
		values.put("currentbytes", 0);
		values.put("status", DmTransferManager.STATUS_PENDING);
		values.put("totalbytes", aFileInfo.size);
		values.put("title", aFileInfo.title);
		values.put("elapse", 0);
		values.put("logkey", aFileInfo.localKey);
		values.put("thumb", aFileInfo.identifier);
		if (toName != null) {
			values.put("name", toName);
		}
		if (aFileInfo.extra != null) {
			values.put("json", aFileInfo.extra);
		}
		// isdir is written only for subtype "dir". Otherwise the provider's default applies.
		if (!TextUtils.isEmpty(aFileInfo.subtype) && aFileInfo.subtype.equals("dir")) {
			values.put("isdir", 1);
		}
		Uri uri = context.getContentResolver().insert(DmTransferManager.UPLOAD_CONTENT_URI, values);
		if (uri != null) {
			return Long.parseLong(uri.getLastPathSegment());
		}

		return -1;
	}

	/**
	 * Modes 1 and 2 match the device exactly, and any other mode uses a substring match. Modes 1
	 * and 3 exclude rows with status 0.
	 */
	public static TransferRecord queryRecord(Context context, String category, String peerDevice, String url, int mode) {
		TransferRecord record = new TransferRecord();
		record.recordId = -1;
		Cursor cursor = null;
		if (mode == 1) {
			// exact device match, skipping records with status 0
			String selection = "device=? AND url=? AND category=? AND status!=?";
			String[] selectionArgs = new String[] { peerDevice, url, category, Integer.toString(0) };
			cursor = context.getContentResolver().query(DmTransferManager.UPLOAD_CONTENT_URI, PROJECTION, selection, selectionArgs, null);
		} else if (mode == 2) {
			// exact device match, any status
			String selection = "device=? AND url=? AND category=?";
			String[] selectionArgs = new String[] { peerDevice, url, category };
			cursor = context.getContentResolver().query(DmTransferManager.UPLOAD_CONTENT_URI, PROJECTION, selection, selectionArgs, null);
		} else if (mode == 3) {
			// partial device match, skipping records with status 0
			String device = peerDevice.replace("null", "");
			if (device.length() == 0) {
				return record;
			}
			String selection = "device like ? AND url=? AND category=? AND status!=?";
			String[] selectionArgs = new String[] { "%" + device + "%", url, category, Integer.toString(0) };
			// Only this branch catches query exceptions, and a failure is treated the same as no
			// match.
			try {
				cursor = context.getContentResolver().query(DmTransferManager.UPLOAD_CONTENT_URI, PROJECTION, selection, selectionArgs, null);
			} catch (Exception e) {
				cursor = null;
			}
		} else {
			// partial device match, any status
			String device = peerDevice.replace("null", "");
			if (device.length() == 0) {
				return record;
			}
			String selection = "device like ? AND url=? AND category=?";
			String[] selectionArgs = new String[] { "%" + device + "%", url, category };
			cursor = context.getContentResolver().query(DmTransferManager.UPLOAD_CONTENT_URI, PROJECTION, selection, selectionArgs, null);
		}

		// When several rows match, only the first one is used.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int index = cursor.getColumnIndex("_id");
				record.recordId = cursor.getLong(index);

				index = cursor.getColumnIndex("_key");
				record.key = cursor.getString(index);

				index = cursor.getColumnIndex("elapse");
				record.elapsedTime = cursor.getLong(index);

				index = cursor.getColumnIndex("title");
				record.title = cursor.getString(index);

				// Device and category are copied from the arguments, so in the substring modes
				// device may differ from the stored value.
				record.device = peerDevice;
				record.category = category;
				record.status = cursor.getInt(cursor.getColumnIndex("status"));
			}
			cursor.close();
		}

		return record;
	}

	/**
	 * Mode 1 is used, so a row with status 0 does not count as an existing record and leads to a
	 * fresh insert.
	 */
	private static long queryRecordId(Context context, FileInfo aFileInfo, String toDevId) {

		TransferRecord record = queryRecord(context, aFileInfo.category, toDevId, aFileInfo.identifier, 1);

		return record.recordId;
	}

	public static long ensureRecord(Context context, FileInfo aFileInfo, String toDevId, String toName) {
		long recordId = -1;
		// A null FileInfo returns -1 without touching the provider.
		if (aFileInfo != null) {
			recordId = queryRecordId(context, aFileInfo, toDevId);
			if (recordId == -1) {
				recordId = insertRecord(context, aFileInfo, toDevId, toName);
			}
		}
		return recordId;
	}

	/**
	 * This skips the lookup, so repeated calls can create duplicate rows for the same file and
	 * device.
	 */
	public static long createRecord(Context context, FileInfo aFileInfo, String toDevId, String toName) {
		return insertRecord(context, aFileInfo, toDevId, toName);
	}
}
