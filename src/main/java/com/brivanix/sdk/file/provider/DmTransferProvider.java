/*
 * A ContentProvider that keeps file transfers (downloads and uploads), traffic counters, push
 * messages and per-device counts in one SQLite database. It routes each request by the integer
 * code that the UriMatcher built in onCreate returns. query, insert, update and delete each switch
 * on that code and build a WHERE clause through SqlSelection, which ANDs the caller's clause with
 * id and direction filters taken from the URI. They then run it against the matching table and
 * call notifyChange on the related URIs. Downloads and uploads share the transfer table and differ
 * only by the direction column; logstatus lets a row be hidden from the transfer list and from the
 * log separately before it is removed.
 */
package com.brivanix.sdk.file.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.common.util.SelectionValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DmTransferProvider extends ContentProvider {

	/**
	 * These start as a single Uri.EMPTY and are replaced in onCreate after DmTransferManager.init.
	 * Download and upload changes notify their own URI plus the shared transfer URI; push changes
	 * notify only the push URI.
	 */
	private static Uri[] downloadNotifyUris = new Uri[] { Uri.EMPTY };
	private static Uri[] uploadNotifyUris = new Uri[] { Uri.EMPTY };
	private static Uri[] pushNotifyUris = new Uri[] { Uri.EMPTY };

	/**
	 * Column names that a caller's WHERE clause may use in update, checked by
	 * SelectionValidator.validate through columnSet. Not every table column is listed; logstatus,
	 * json, priority and flags, for example, are absent.
	 */
	private static final String[] TRANSFER_COLUMNS = new String[] { "_id",
			"category", "net", "createtime", "currentbytes", "direction",
			"lastmod", "path", "md5", "device", "status", "thumb", "totalbytes",
			"url", "elapse", "title", "thumbcache", "_key", "isdir",
			"fileseq", "fileseq_totalbytes", "fileseq_currentbytes", "name" };

	private static HashSet<String> columnSet = new HashSet<String>();

	private UriMatcher uriMatcher;

	static {
		for (int i = 0; i < TRANSFER_COLUMNS.length; i++) {
			columnSet.add(TRANSFER_COLUMNS[i]);
		}
	}

	@Override
	public boolean onCreate() {
		// The manager is initialised before its content URIs are read further down in this method.
		DmTransferManager.init(getContext());
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The authority is derived from the host app's package, so com.example.app gives
		// com.example.app.transfer; it must match the provider's manifest declaration for any URI
		// to resolve.
		String authority = getContext().getPackageName() + ".transfer";

		// Collection paths and their "/#" single-row forms get paired codes; "#" only matches a
		// numeric segment, so transfer/abc yields NO_MATCH (-1).
		uriMatcher.addURI(authority, "transfer", 1);
		uriMatcher.addURI(authority, "transfer/#", 2);

		uriMatcher.addURI(authority, "download", 3);
		uriMatcher.addURI(authority, "download/#", 4);

		uriMatcher.addURI(authority, "upload", 5);

		uriMatcher.addURI(authority, "upload/#", 6);

		uriMatcher.addURI(authority, "traffic", 7);

		uriMatcher.addURI(authority, "push", 8);

		uriMatcher.addURI(authority, "push/#", 9);

		uriMatcher.addURI(authority, "logs", 10);
		uriMatcher.addURI(authority, "detail", 11);

		uriMatcher.addURI(authority, "detail/#", 12);

		downloadNotifyUris = new Uri[] {
				DmTransferManager.DOWNLOAD_CONTENT_URI,
				DmTransferManager.TRANSFER_CONTENT_URI };

		uploadNotifyUris = new Uri[] { DmTransferManager.UPLOAD_CONTENT_URI,
				DmTransferManager.TRANSFER_CONTENT_URI };

		pushNotifyUris = new Uri[] { DmTransferManager.PUSH_CONTENT_URI };

		// SQLiteOpenHelper does not open the file here; the database is created or upgraded on the
		// first getReadableDatabase or getWritableDatabase call.
		dbHelper = new DatabaseHelper(getContext());

		return true;
	}

	@Override
	public String getType(Uri uri) {
		String ret;
		// Collection codes map to a cursor.dir type and single-row codes to cursor.item; codes 7,
		// 10 and 11 have no item form. Any unmatched URI throws.
		switch (uriMatcher.match(uri)) {
		case 1: {
			ret = "vnd.brivanix.cursor.dir" + "/transfer";
			break;
		}
		case 2: {
			ret = "vnd.brivanix.cursor.item" + "/transfer";
			break;
		}
		case 3: {
			ret = "vnd.brivanix.cursor.dir" + "/download";
			break;
		}
		case 4: {
			ret = "vnd.brivanix.cursor.item" + "/download";
			break;
		}
		case 5: {
			ret = "vnd.brivanix.cursor.dir" + "/upload";
			break;
		}
		case 6: {
			ret = "vnd.brivanix.cursor.item" + "/upload";
			break;
		}
		case 7: {
			ret = "vnd.brivanix.cursor.dir" + "/traffic";
			break;
		}
		case 8: {
			ret = "vnd.brivanix.cursor.dir" + "/push";
			break;
		}
		case 9: {
			ret = "vnd.brivanix.cursor.item" + "/push";
			break;
		}
		case 10: {
			ret = "vnd.brivanix.cursor.dir" + "/logs";
			break;
		}
		case 11: {
			ret = "vnd.brivanix.cursor.dir" + "/detail";
			break;
		}
		case 12: {
			ret = "vnd.brivanix.cursor.item" + "/detail";
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		}
		return ret;
	}

	/**
	 * Opens the database at schema version 8, creating or migrating tables through the callbacks
	 * below.
	 */
	private final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(final Context context) {
			super(context, "transfer20.db", null, 8);
		}

		/**
		 * Creates database the first time we try to open it.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, int oldV, final int newV) {
			// Before version 6 every table is rebuilt, and its data lost, because each create
			// method drops the table first. Otherwise each later step is applied in order: 6 to 8
			// runs migrateVersion(7), which adds flags, then migrateVersion(8), which recreates
			// msg.
			if (oldV < 6) {
				createTables(db);
			} else {
				oldV++;
				while (oldV <= newV) {
					migrateVersion(db, oldV);
					oldV++;
				}
			}
		}

		/**
		 * Versions other than 7 and 8 have no step and pass through unchanged.
		 */
		private void migrateVersion(final SQLiteDatabase db, final int version) {
			switch (version) {
			case 7: {
				db.execSQL("ALTER TABLE transfer ADD COLUMN flags INTEGER DEFAULT 0");
				break;
			}
			case 8:
				createMsgTable(db);
				break;
			}
		}

		/**
		 * Triggers come last because they act on the transfer table and write into detail, so both
		 * must already exist.
		 */
		private void createTables(final SQLiteDatabase db) {
			createTransferTable(db);
			createTrafficTable(db);
			createMsgTable(db);
			createDetailTable(db);
			createTriggers(db);
		}

		private void createTransferTable(final SQLiteDatabase db) {
			try {
				// Dropping first lets this method also serve as a full rebuild during upgrades
				// from old schemas.
				db.execSQL("DROP TABLE IF EXISTS transfer");
				db.execSQL("CREATE TABLE transfer"
						+ "(_id INTEGER PRIMARY KEY autoincrement, "
						+ "device TEXT, " + "name TEXT, "
						+ "direction INTEGER, " + "createtime INTEGER, "
						+ "net INTEGER, " + "_key TEXT, " + "url TEXT, "
						+ "thumb TEXT, " + "category TEXT, " + "path TEXT, "
						+ "totalbytes INTEGER, " + "currentbytes INTEGER, "
						+ "status INTEGER, " + "lastmod INTEGER, "
						+ "elapse INTEGER, " + "title TEXT, " + "md5 BLOB, "
						+ "thumbcache TEXT, " + "json TEXT,"
						+ "priority INTEGER NOT NULL DEFAULT 0, "
						+ "thumbflag INTEGER NOT NULL DEFAULT 0, "
						+ "isdir INTEGER NOT NULL DEFAULT 0, "
						+ "fileseq TEXT, "
						+ "fileseq_totalbytes INTEGER NOT NULL DEFAULT 0, "
						+ "fileseq_currentbytes INTEGER NOT NULL DEFAULT 0, "
						+ "hmd5 TEXT, " + "apkinfo TEXT, " + "logkey TEXT, "
						+ "logstatus  INTEGER NOT NULL DEFAULT 0, "
						+ "flags INTEGER DEFAULT 0)");
			} catch (SQLException ex) {
				throw ex;
			}
		}

		private void createTrafficTable(final SQLiteDatabase db) {
			try {
				db.execSQL("DROP TABLE IF EXISTS traffic");

				db.execSQL("CREATE TABLE traffic"
						+ "(time INTEGER PRIMARY KEY, " + "m_tx INTEGER, "
						+ "m_rx INTEGER, " + "h_tx INTEGER, "
						+ "h_rx INTEGER, " + "w_tx INTEGER, " + "w_rx INTEGER)");

				// Seeds one row with zero counters keyed by the current time. updateTraffic's
				// UPDATE has no WHERE clause, so this row is the one that accumulates its deltas.
				ContentValues values = new ContentValues();
				values.put("m_tx", 0);
				values.put("m_rx", 0);
				values.put("w_tx", 0);
				values.put("w_rx", 0);
				values.put("h_tx", 0);
				values.put("h_rx", 0);
				values.put("time", System.currentTimeMillis());

				db.insert("traffic", null, values);

			} catch (SQLException ex) {
				throw ex;
			}
		}

		/**
		 * A detail row per device holds times, counted up on each transfer insert, and stimes,
		 * counted up on each move into success.
		 */
		private void createDetailTable(SQLiteDatabase db) {
			try {
				db.execSQL("DROP TABLE IF EXISTS detail");
				db.execSQL("CREATE TABLE detail"
						+ "(_id INTEGER PRIMARY KEY autoincrement, "
						+ "device TEXT UNIQUE, "
						+ "times INTEGER DEFAULT 1, "
						+ "stimes INTEGER DEFAULT 0)");
			} catch (Exception e) {

			}
		}

		private void createMsgTable(final SQLiteDatabase db) {
			try {
				db.execSQL("DROP TABLE IF EXISTS msg");
				db.execSQL("CREATE TABLE msg"
						+ "(_id INTEGER PRIMARY KEY autoincrement, "
						+ "type INTEGER, " + "status INTEGER, "
						+ "ctime INTEGER, " + "stime LONG, " + "etime LONG, "
						+ "path TEXT, " + "body TEXT)");
			} catch (SQLException ex) {
				throw ex;
			}
		}

		/**
		 * fk_update fires only when status changes from a non-success value to success, so
		 * rewriting success onto a row does not count twice. fk_insert_a creates the detail row
		 * for a device not yet present (device is UNIQUE), and fk_insert_b increments times for
		 * the inserted row's device.
		 */
		private void createTriggers(final SQLiteDatabase db) {
			db.execSQL("DROP TRIGGER IF EXISTS fk_update");
			db.execSQL("CREATE TRIGGER fk_update AFTER UPDATE OF status ON transfer"
					+ " WHEN old.status!="
					+ DmTransferManager.STATUS_SUCCESS
					+ " AND new.status="
					+ DmTransferManager.STATUS_SUCCESS
					+ " BEGIN "
					+ "  UPDATE detail SET stimes=(stimes+1) WHERE device=old.device;"
					+ " END");
			db.execSQL("DROP TRIGGER IF EXISTS fk_insert_a");
			db.execSQL("CREATE TRIGGER fk_insert_a AFTER INSERT ON transfer"
					+ " WHEN new.device NOT IN (SELECT device FROM detail)"
					+ " BEGIN " + "  INSERT INTO detail(device) VALUES (new.device);"
					+ " END");
			db.execSQL("DROP TRIGGER IF EXISTS fk_insert_b");
			db.execSQL("CREATE TRIGGER fk_insert_b AFTER INSERT ON transfer"
					+ " BEGIN " + "  UPDATE detail SET times=(times+1) WHERE device=new.device;"
					+ " END");
		}

	}

	private DatabaseHelper dbHelper = null;

	private void ensureReady() {
		
	}

	/**
	 * For single-row codes 2, 4, 6 and 9 the URI's id is appended to each notify URI. For example,
	 * .../download/15 notifies DOWNLOAD_CONTENT_URI/15 and TRANSFER_CONTENT_URI/15. A direction
	 * that is neither download nor upload notifies nothing.
	 */
	private void notifyTransferChange(Uri uri, int match, int direction) {
		Long tranId = null;
		if (match == 4
				|| match == 6
				|| match == 2
				|| match == 9) {
			// These codes come from "/#" patterns, so the second segment consists only of digits.
			tranId = Long.parseLong(getTransferId(uri));
		}
		if (direction == DmTransferManager.DIRECTION_DOWNLOAD) {
			for (Uri notifyUri : downloadNotifyUris) {
				if (tranId != null) {
					notifyUri = ContentUris.withAppendedId(notifyUri,
							tranId);
				}
				getContext().getContentResolver().notifyChange(notifyUri,
						null);
			}
		} else if (direction == DmTransferManager.DIRECTION_UPLOAD) {
			for (Uri notifyUri : uploadNotifyUris) {
				if (tranId != null) {
					notifyUri = ContentUris.withAppendedId(notifyUri,
							tranId);
				}
				getContext().getContentResolver().notifyChange(notifyUri,
						null);
			}
		}
	}

	/**
	 * Only code 9 carries an id, which is appended to the push URI; other codes notify the bare
	 * push URI.
	 */
	private void notifyPushChange(Uri uri, int match) {
		Long tranId = null;
		if (match == 9) {
			tranId = Long.parseLong(getTransferId(uri));
		}

		for (Uri notifyUri : pushNotifyUris) {
			if (tranId != null) {
				notifyUri = ContentUris.withAppendedId(notifyUri, tranId);
			}
			getContext().getContentResolver().notifyChange(notifyUri, null);
		}
	}

	/**
	 * Returns the segment after the table name, such as "9" for push/9. A collection URI has a
	 * single segment, so calling this with one throws IndexOutOfBoundsException.
	 */
	private String getTransferId(Uri contentUri) {
		return contentUri.getPathSegments().get(1);
	}

	/**
	 * Accumulates AND-ed clauses and their positional arguments in the same order, so the i-th "?"
	 * binds the i-th arg.
	 */
	private static class SqlSelection {
		public StringBuilder clause;
		public List<String> args;

		public SqlSelection() {
			clause = new StringBuilder();
			args = new ArrayList<String>();
		}

		/**
		 * Copies into a new builder and list so that deleteTransfers can extend two copies without
		 * clauses from one reaching the other.
		 */
		public SqlSelection(final SqlSelection sql) {
			clause = new StringBuilder();
			args = new ArrayList<String>();

			clause.append(sql.clause);
			for (String arg : sql.args) {
				args.add(arg);
			}
		}

		/**
		 * A null or empty clause is skipped along with its parameters, so whereArgs given with a
		 * null where are dropped. Each clause is parenthesised so a caller's OR cannot bind across
		 * the join: "a=? OR b=?" followed by "_id = ?" gives "(a=? OR b=?) AND (_id = ?)".
		 */
		public <T> SqlSelection addClause(final String newClause,
				final T... parameters) {
			if (newClause == null || newClause.length() == 0) {
				return this;
			}

			if (clause.length() != 0) {
				clause.append(" AND ");
			}

			clause.append("(");
			clause.append(newClause);
			clause.append(")");

			// Parameters is null when a caller passed a null String[] as the varargs array. Each
			// element is turned into a string with toString, so a null element throws.
			if (parameters != null) {
				for (final T parameter : parameters) {
					args.add(parameter.toString());
				}
			}

			return this;
		}

		public String getSelection() {
			return clause.toString();
		}

		public String[] getSelectionArgs() {
			final String[] array = new String[args.size()];
			return args.toArray(array);
		}

	}

	/**
	 * Rejects inserts lacking url, totalbytes or category before anything is written.
	 */
	private void checkRequiredValues(final ContentValues values) {
		if (!values.containsKey("url")
				|| !values.containsKey("totalbytes")
				|| !values.containsKey("category")) {
			throw new IllegalArgumentException("ContentValues loss ");
		}
	}

	/**
	 * Looks for a download with the same url that has not succeeded, using this provider's own
	 * query, which also applies the direction and logstatus filters. Rows hidden from the transfer
	 * list are therefore never reused. When several match, only the first is used. Returns its id,
	 * or -1 when none is found.
	 */
	private long reuseDownload(final ContentValues values) {


		Cursor cursor = null;
		try {
			cursor = query(DmTransferManager.DOWNLOAD_CONTENT_URI, new String[] {
					"_id",
					"status" },
					"url" + "=?" + " AND "
							+ "status" + "!=?",
					new String[] { values
							.getAsString("url"),
							String.valueOf(DmTransferManager.STATUS_SUCCESS),

					}, null);
			final int count = cursor != null ? cursor.getCount() : 0;
			if (count > 0) {
				cursor.moveToFirst();
				long id = cursor.getLong(0);
				int state = cursor.getInt(1);
				Uri downloads = ContentUris.withAppendedId(
						DmTransferManager.DOWNLOAD_CONTENT_URI, id);

				// Existing rows in any status other than pending, running or waiting for the user to confirm are reset to pending
				if (state != DmTransferManager.STATUS_PENDING && state != DmTransferManager.STATUS_RUNNING && state != DmTransferManager.STATUS_WAITING_USER_CONFIRM) {
					ContentValues resetValues = new ContentValues();
					resetValues.put("status", DmTransferManager.STATUS_PENDING);
					// Going through update rather than the database sends the download change
					// notifications for this row as well.
					update(downloads, resetValues, null, null);
				}
				return id;
			} else {
				return -1;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Builds a new ContentValues from selected keys only, filling defaults and forcing direction
	 * to download, currentbytes to -1 and elapse to 0, with createtime and lastmod set to now.
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	private long insertDownload(final ContentValues values) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		checkRequiredValues(values);

		ContentValues filteredValues = new ContentValues();
		// When net is absent, the manager's default network constant is used, and it also decides
		// below whether _key is copied.
		final int network = values.containsKey("net")?values
				.getAsInteger("net"):DmTransferManager.NETWORK_ZAPYA;
		filteredValues.put("net", network);
		if (values.containsKey("device")) {
			filteredValues.put("device",
					values.getAsString("device"));
		}
		if (values.containsKey("name")) {
			filteredValues.put(
					"name",
					values.getAsString("name"));
		}
		filteredValues.put("url",
				values.getAsString("url"));

		// Copied even when absent, in which case a null thumb is stored; fileseq below is handled
		// the same way.
		filteredValues.put("thumb",
				values.getAsString("thumb"));
		if (values.containsKey("category")) {
			filteredValues.put(
					"category",
					values.getAsString("category"));
		} else {
			filteredValues.put("category", "");
		}

		filteredValues.put("createtime",
				System.currentTimeMillis());

		if (values.containsKey("totalbytes")) {
			filteredValues.put(
					"totalbytes",
					values.getAsLong("totalbytes"));
		} else {
			filteredValues.put("totalbytes", -1);
		}
		filteredValues.put("currentbytes", -1);

		if (values.containsKey("status")) {
			filteredValues.put("status",
					values.getAsInteger("status"));
		} else {
			filteredValues.put("status",
					DmTransferManager.STATUS_PENDING);
		}

		filteredValues.put("lastmod",
				System.currentTimeMillis());
		filteredValues.put("direction",
				DmTransferManager.DIRECTION_DOWNLOAD);

		if (values.containsKey("title")) {
			String title = values
					.getAsString("title");
			filteredValues.put("title", title);
		} else {
			filteredValues.put("title", "");
		}

		if (values.containsKey("path")) {
			filteredValues.put("path",
					values.getAsString("path"));
		}

		// _key is stored only when the manager's network check accepts the chosen network.
		if (DmTransferManager.isZapyaNetwork(network)) {
			filteredValues.put("_key",
					values.getAsString("_key"));
		}
		if(values.containsKey("logkey")){
			filteredValues.put("logkey", values.getAsString("logkey"));
		}
		if(values.containsKey("json")){
			filteredValues.put("json", values.getAsString("json"));
		}
		filteredValues.put("elapse", 0);
		if (values.containsKey("priority")) {
			filteredValues.put("priority",
					values.getAsInteger("priority"));
		}
		if (values.containsKey("thumbcache")) {
			filteredValues
					.put("thumbcache",
							values.getAsString("thumbcache"));
		} else {
			filteredValues.put("thumbcache", "");
		}
		if (values.containsKey("isdir")) {
			filteredValues.put("isdir",
					values.getAsInteger("isdir"));
		}
		filteredValues.put("fileseq",
				values.getAsString("fileseq"));
		if (values.containsKey("fileseq_totalbytes")) {
			filteredValues.put(
					"fileseq_totalbytes",
					values.getAsLong("fileseq_totalbytes"));
		}
		if (values.containsKey("fileseq_currentbytes")) {
			filteredValues.put(
					"fileseq_currentbytes",
					values.getAsLong("fileseq_currentbytes"));
		}

		return db.insert("transfer", null, filteredValues);
	}

	private void prepareUploadValues(final ContentValues values) {
	}

	private long findExistingUpload(final ContentValues values) {
		return -1;
	}

	/**
	 * Writes the caller's ContentValues directly after forcing direction and net into that same
	 * object. Any key that is not a transfer column makes SQLiteDatabase.insert fail and return
	 * -1.
	 */
	private long insertUpload(final ContentValues values) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		prepareUploadValues(values);
		values.put("direction",
				DmTransferManager.DIRECTION_UPLOAD);
		values.put("net", DmTransferManager.NETWORK_ZAPYA);
		
		return db.insert("transfer", null, values);
	}

	private long insertMsg(final ContentValues values) {
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		return db.insert("msg", null, values);
	}

	/**
	 * Only the collection codes 3, 5 and 8 accept inserts; single-row URIs throw. The returned URI
	 * is the request URI plus the row id, so .../download with new row 42 gives .../download/42.
	 */
	@Override
	public Uri insert(Uri uri, final ContentValues values) {
		ensureReady();

		final int match = uriMatcher.match(uri);
		long rowID = -1;
		int direction = DmTransferManager.DIRECTION_DOWNLOAD;

		if (match == 3) {
			direction = DmTransferManager.DIRECTION_DOWNLOAD;
			rowID = reuseDownload(values);
			// A reused download returns before the notification below; only the status reset
			// inside reuseDownload, if any, notifies observers.
			if (rowID >= 0) {
				return ContentUris.withAppendedId(uri, rowID);
			}
			rowID = insertDownload(values);
		} else if (match == 5) {
			direction = DmTransferManager.DIRECTION_UPLOAD;
			rowID = findExistingUpload(values);
			if (rowID >= 0) {
				return ContentUris.withAppendedId(uri, rowID);
			}
			rowID = insertUpload(values);
		} else if (match == 8) {
			rowID = insertMsg(values);
		} else {
			throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
		}

		// A failed insert returns null and sends no notification.
		if (rowID == -1) {
			return null;
		} else {
			if (match == 8) {
				notifyPushChange(uri, match);
			} else {
				notifyTransferChange(uri, match, direction);
			}
			return ContentUris.withAppendedId(uri, rowID);
		}
	}

	/**
	 * Wraps a database cursor and still exposes CrossProcessCursor by forwarding window filling
	 * and moves, so results can be handed across processes through a window. The cast needs the
	 * wrapped cursor to implement CrossProcessCursor, which SQLiteCursor does.
	 */
	private class BaseCursor extends CursorWrapper implements CrossProcessCursor {
		private CrossProcessCursor cursor;

		public BaseCursor(Cursor cursor) {
			super(cursor);
			this.cursor = (CrossProcessCursor) cursor;
		}

		@Override
		public void fillWindow(int position, CursorWindow window) {
			cursor.fillWindow(position, window);
		}

		@Override
		public CursorWindow getWindow() {
			return cursor.getWindow();
		}

		@Override
		public boolean onMove(int oldPosition, int newPosition) {
			return cursor.onMove(oldPosition, newPosition);
		}
	}

	/**
	 * Ignores selection and sort order and reads every traffic row. Its notification URI is fixed
	 * to TRAFFIC_CONTENT_URI, and query returns it without replacing that URI.
	 */
	private Cursor queryTraffic(final String[] projection) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor ret = db.query("traffic", projection, null, null,
				null, null, null);
		if (ret != null) {
			ret = new BaseCursor(ret);
		}
		if (ret != null) {
			ret.setNotificationUri(getContext().getContentResolver(),
					DmTransferManager.TRAFFIC_CONTENT_URI);
		}
		return ret;
	}

	private Cursor queryMsg(final Uri uri, final String[] projection,
			String selection, final String[] selectionArgs,
			final String sortOrder, int match) {
		Cursor ret;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SqlSelection sql = buildMsgSelection(uri, selection, selectionArgs, match);
		
		ret = db.query("msg", projection, sql.getSelection(),
				sql.getSelectionArgs(), null, null, sortOrder);
		if (ret != null) {
			ret = new BaseCursor(ret);
		}
		return ret;
	}

	private Cursor queryTransfers(final Uri uri, final String[] projection,
			String selection, final String[] selectionArgs,
			final String sortOrder, int match) {
		Cursor ret;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SqlSelection sql = buildTransferSelection(uri, selection, selectionArgs, match);
		// Rows marked LOGS_STATUS_DELETE are hidden here, while queryLogs hides LOGS_STATUS_UPLOAD
		// rows, so an unmarked row appears in both views.
		sql.addClause(
				"logstatus" + "!=?",
				DmTransferManager.LOGS_STATUS_DELETE);
		
		ret = db.query("transfer", projection, sql.getSelection(),
				sql.getSelectionArgs(), null, null, sortOrder);
		if (ret != null) {
			ret = new BaseCursor(ret);
		}
		return ret;
	}

	private Cursor queryLogs(Uri uri, final String[] projection,
			String selection, final String[] selectionArgs,
			final String sortOrder, final int match) {
		Cursor ret;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SqlSelection sql = buildTransferSelection(uri, selection, selectionArgs, match);
		sql.addClause(
				"logstatus" + "!=?",
				DmTransferManager.LOGS_STATUS_UPLOAD);
		
		ret = db.query("transfer", projection, sql.getSelection(),
				sql.getSelectionArgs(), null, null, sortOrder);
		if (ret != null) {
			ret = new BaseCursor(ret);
		}
		return ret;
	}

	/**
	 * Reuses the transfer selection builder. For code 12 that adds only the _id filter, and for
	 * code 11 only the caller's clause, since direction filters apply only to codes 3 to 6.
	 */
	private Cursor queryDetail(Uri uri, final String[] projection,
			String selection, final String[] selectionArgs,
			final String sortOrder, final int match) {
		Cursor ret;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SqlSelection sql = buildTransferSelection(uri, selection, selectionArgs, match);

		ret = db.query("detail", projection, sql.getSelection(),
				sql.getSelectionArgs(), null, null, sortOrder);
		if (ret != null) {
			ret = new BaseCursor(ret);
		}
		return ret;
	}

	/**
	 * Codes 1 to 6 read transfers; 1 and 2 have no direction filter. Codes 8 and 9 read msg, 10
	 * reads the log view and 11 and 12 read detail. The cursor's notification URI is the request
	 * URI, so a cursor on .../download is also told about changes notified on .../download/15.
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {
		Cursor ret = null;
		final int match = uriMatcher.match(uri);
		if (match == 7) {
			ret = queryTraffic(projection);
		} else {
			if (match == -1) {
				throw new IllegalArgumentException("Unknown URI: " + uri);
			} else if (match == 2
					|| match == 1
					|| match == 3
					|| match == 4
					|| match == 5
					|| match == 6) {
				ret = queryTransfers(uri, projection, selection, selectionArgs,
						sortOrder, match);
			} else if (match == 8
					|| match == 9) {
				ret = queryMsg(uri, projection, selection, selectionArgs,
						sortOrder, match);
			} else if (match == 10) {
				ret = queryLogs(uri, projection, selection, selectionArgs,
						sortOrder, match);
			} else if (match == 11
					|| match == 12) {
				ret = queryDetail(uri, projection, selection, selectionArgs,
						sortOrder, match);
			}

			if (ret != null) {
				ret.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		return ret;
	}

	/**
	 * Removes all traffic rows, including the seeded accumulator row, then notifies the traffic
	 * URI.
	 */
	private int deleteTraffic() {
		int r = dbHelper.getReadableDatabase().delete("traffic",
				null, null);
		getContext().getContentResolver().notifyChange(
				DmTransferManager.TRAFFIC_CONTENT_URI, null);
		return r;
	}

	/**
	 * Matching rows already hidden from the log are deleted outright, and the other matching rows
	 * are only marked LOGS_STATUS_DELETE. The returned count covers deleted rows only. For
	 * example, three matches with one hidden from the log return 1.
	 */
	private int deleteTransfers(Uri uri, final String where,
			final String[] whereArgs, final int match) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SqlSelection selection = buildTransferSelection(uri, where, whereArgs, match);

		// Two independent copies keep the "=" and "!=" logstatus clauses from being combined in
		// one selection.
		SqlSelection firstSelection = new SqlSelection(selection);
		SqlSelection secondSelection = new SqlSelection(selection);

		firstSelection.addClause(
				"logstatus" + "=?",
				DmTransferManager.LOGS_STATUS_UPLOAD);
		secondSelection.addClause("logstatus"
				+ "!=?", DmTransferManager.LOGS_STATUS_UPLOAD);

		// Rows already hidden from the log are removed; the rest are only
		// hidden from the transfer list.
		int count = db.delete("transfer",
				firstSelection.getSelection(), firstSelection.getSelectionArgs());

		ContentValues values = new ContentValues();
		values.put("logstatus",
				DmTransferManager.LOGS_STATUS_DELETE);

		db.update("transfer", values,
				secondSelection.getSelection(), secondSelection.getSelectionArgs());

		if (match == 4
				|| match == 3) {
			notifyTransferChange(uri, match,
					DmTransferManager.DIRECTION_DOWNLOAD);
		} else if (match == 6
				|| match == 5) {
			notifyTransferChange(uri, match, DmTransferManager.DIRECTION_UPLOAD);
		}

		return count;
	}

	/**
	 * The returned count is the number of rows purged, not the number of rows newly hidden by the
	 * caller's selection. This path sends no change notification.
	 */
	private int deleteLogs(Uri uri, final String where,
			final String[] whereArgs, final int match) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SqlSelection selection = buildTransferSelection(uri, where, whereArgs, match);

		// Excludes rows already hidden from the transfer list so that they are not switched back
		// to LOGS_STATUS_UPLOAD.
		selection.addClause("logstatus" + "!=?",
				DmTransferManager.LOGS_STATUS_DELETE);

		// Rows hidden from the transfer list are removed; the selected rows
		// are hidden from the log.
		int count = db.delete("transfer",
				"logstatus" + "="
						+ DmTransferManager.LOGS_STATUS_DELETE,
				null);

		ContentValues values = new ContentValues();
		values.put("logstatus",
				DmTransferManager.LOGS_STATUS_UPLOAD);

		db.update("transfer", values,
				selection.getSelection(), selection.getSelectionArgs());

		return count;
	}

	private int deleteMsg(Uri uri, final String where, final String[] whereArgs,
			final int match) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SqlSelection selection = buildMsgSelection(uri, where, whereArgs, match);
		int count = db.delete("msg", selection.getSelection(),
				selection.getSelectionArgs());

		notifyPushChange(uri, match);
		return count;
	}

	/**
	 * Code 7 clears traffic; codes 1 and 2 are refused, so callers must delete through a
	 * direction-specific or log URI.
	 */
	@Override
	public int delete(Uri uri, String where, final String[] whereArgs) {
		final int match = uriMatcher.match(uri);
		int result = -1;
		if (match == 7) {
			result = deleteTraffic();
		} else {
			switch (match) {
			case 2:
			case 1:
				throw new UnsupportedOperationException(
						"used TRANSFERS URI to delete is forbidden!!! ");
			case 10:
				result = deleteLogs(uri, where, whereArgs, match);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				result = deleteTransfers(uri, where, whereArgs, match);
				break;
			case 8:
			case 9:
				result = deleteMsg(uri, where, whereArgs, match);
				break;
			default:
				throw new UnsupportedOperationException("Cannot delete URI: "
						+ uri);
			}
		}
		return result;
	}

	/**
	 * An empty ContentValues returns 0 without a write, since SQLiteDatabase.update rejects empty
	 * values.
	 */
	private int updateTransfer(Uri uri, final ContentValues values,
			final String where, final String[] whereArgs, final int match) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SqlSelection selection = buildTransferSelection(uri, where, whereArgs, match);

		if (values.size() > 0) {
			return db.update("transfer", values,
					selection.getSelection(), selection.getSelectionArgs());
		} else {
			return 0;
		}
	}

	private int updateUploads(Uri uri, final ContentValues values,
			final String where, final String[] whereArgs, final int match) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SqlSelection selection = buildTransferSelection(uri, where, whereArgs, match);

		return db.update("transfer", values,
				selection.getSelection(), selection.getSelectionArgs());
	}

	private int updateMsg(Uri uri, final ContentValues values, final String where,
			final String[] whereArgs, final int match) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		SqlSelection selection = buildMsgSelection(uri, where, whereArgs, match);

		return db.update("msg", values, selection.getSelection(),
				selection.getSelectionArgs());
	}

	/**
	 * Builds a SET clause that adds each supplied delta to its stored counter; the six-slot args
	 * array holds one slot per counter. For example, m_rx=100 and w_tx=5 give "UPDATE traffic SET
	 * m_rx=m_rx+?, w_tx=w_tx+?" with args ["100","5"]. Keys that are absent or not convertible to
	 * a long are skipped.
	 */
	private int updateTraffic(ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String setClause = "";
		String[] args = new String[6];
		int argCount = 0;
		if (values.getAsLong("m_rx") != null) {
			setClause += "m_rx" + "="
					+ "m_rx" + "+?";
			args[argCount++] = values.getAsLong("m_rx")
					.toString();
		}
		if (values.getAsLong("m_tx") != null) {
			if (setClause.length() > 0) {
				setClause += ", ";
			}
			setClause += "m_tx" + "="
					+ "m_tx" + "+?";
			args[argCount++] = values.getAsLong("m_tx")
					.toString();
		}
		if (values.getAsLong("w_tx") != null) {
			if (setClause.length() > 0) {
				setClause += ", ";
			}
			setClause += "w_tx" + "="
					+ "w_tx" + "+?";
			args[argCount++] = values.getAsLong("w_tx")
					.toString();
		}
		if (values.getAsLong("w_rx") != null) {
			if (setClause.length() > 0) {
				setClause += ", ";
			}
			setClause += "w_rx" + "="
					+ "w_rx" + "+?";
			args[argCount++] = values.getAsLong("w_rx")
					.toString();
		}
		if (values.getAsLong("h_tx") != null) {
			if (setClause.length() > 0) {
				setClause += ", ";
			}
			setClause += "h_tx" + "=" + "h_tx" + "+?";
			args[argCount++] = values.getAsLong("h_tx").toString();
		}

		if (values.getAsLong("h_rx") != null) {
			if (setClause.length() > 0) {
				setClause += ", ";
			}
			setClause += "h_rx" + "=" + "h_rx" + "+?";
			args[argCount++] = values.getAsLong("h_rx").toString();
		}

		if (setClause.length() != 0) {
			int ret = 0;
			String sql = "UPDATE " + "traffic" + " SET " + setClause;
			String[] bindArgs = new String[argCount];
			for(int i=0;i<argCount;i++) bindArgs[i] = args[i];
			// The statement runs only when the cursor is first read, so the getCount call below is
			// what applies the update.
			Cursor cursor = db.rawQuery(sql, bindArgs);

			if (cursor != null) {
				ret = cursor.getCount();
				cursor.close();
				getContext().getContentResolver().notifyChange(
						DmTransferManager.TRAFFIC_CONTENT_URI, null);
			}
			return ret;
		} else {
			return 0;
		}
	}

	/**
	 * Code 7 updates traffic, codes 8 and 9 update msg and then notify push. All other codes have
	 * their WHERE clause checked against columnSet before the switch, so codes 1, 2 and 10 to 12
	 * are validated and then rejected.
	 */
	@Override
	public int update(Uri uri, final ContentValues values, final String where,
			final String[] whereArgs) {
		ensureReady();
		final int match = uriMatcher.match(uri);
		int result = -1;
		if (match == 7) {
			result = updateTraffic(values);
		} else if (match == 8
				|| match == 9) {
			result = updateMsg(uri, values, where, whereArgs, match);
			notifyPushChange(uri, match);
		} else {
			SelectionValidator.validate(where, columnSet);
			switch (match) {
			case 3:
			case 4:
				result = updateTransfer(uri, values, where, whereArgs, match);
				notifyTransferChange(uri, match,
						DmTransferManager.DIRECTION_DOWNLOAD);
				break;
			case 5:
			case 6:
				result = updateUploads(uri, values, where, whereArgs, match);
				notifyTransferChange(uri, match,
						DmTransferManager.DIRECTION_UPLOAD);
				break;
			default:
				throw new UnsupportedOperationException("Cannot update URI: "
						+ uri);
			}
		}

		return result;
	}

	/**
	 * Caller clause first, then id, then direction, matching the argument order. For example,
	 * download/15 with where "status=?" and args ["2"] gives "(status=?) AND (_id = ?) AND
	 * (direction = ?)" with args ["2", "15", DIRECTION_DOWNLOAD].
	 */
	private SqlSelection buildTransferSelection(Uri uri, final String where,
			final String[] whereArgs, int uriMatch) {
		final SqlSelection selection = new SqlSelection();
		selection.addClause(where, whereArgs);
		if (uriMatch == 4
				|| uriMatch == 2
				|| uriMatch == 6
				|| uriMatch == 12) {
			selection.addClause("_id = ?", new String[] { getTransferId(uri) });
		}
		if (uriMatch == 4
				|| uriMatch == 3) {
			selection.addClause("direction = ?",
					DmTransferManager.DIRECTION_DOWNLOAD);

		} else if (uriMatch == 6
				|| uriMatch == 5) {
			selection.addClause("direction = ?",
					DmTransferManager.DIRECTION_UPLOAD);

		}
		return selection;
	}

	/**
	 * Only code 9 adds an id filter; every other code uses the caller's clause alone, and with no
	 * clause it matches all msg rows.
	 */
	private SqlSelection buildMsgSelection(Uri uri, final String where,
			final String[] whereArgs, final int uriMatch) {
		final SqlSelection selection = new SqlSelection();
		selection.addClause(where, whereArgs);

		if (uriMatch == 9) {
			selection.addClause("_id = ?", new String[] { getTransferId(uri) });
		}
		return selection;
	}

}
