package com.brivanix.sdk.common.transfer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class DmTransferManager {
    public static Uri TRANSFER_CONTENT_URI = Uri.EMPTY;
    public static Uri DOWNLOAD_CONTENT_URI = Uri.EMPTY;
    public static Uri UPLOAD_CONTENT_URI = Uri.EMPTY;
    public static Uri TRAFFIC_CONTENT_URI = Uri.EMPTY;
    public static Uri PUSH_CONTENT_URI = Uri.EMPTY;
    public static Uri LOGS_CONTENT_URI = Uri.EMPTY;
    public static Uri TRAFFIC_DETAIL_CONTENT_URI = Uri.EMPTY;

    public static void init(Context context) {
        String authority = context.getPackageName() + ".transfer";
        TRANSFER_CONTENT_URI = Uri.parse("content://" + authority + "/transfer");
        DOWNLOAD_CONTENT_URI = Uri.parse("content://" + authority + "/download");
        UPLOAD_CONTENT_URI = Uri.parse("content://" + authority + "/upload");
        TRAFFIC_CONTENT_URI = Uri.parse("content://" + authority + "/traffic");
        PUSH_CONTENT_URI = Uri.parse("content://" + authority + "/push");
        LOGS_CONTENT_URI = Uri.parse("content://" + authority + "/logs");
        TRAFFIC_DETAIL_CONTENT_URI = Uri.parse("content://" + authority + "/detail");
    }

    /**
     * An identifier for a particular transfer.
     */
    public static final String COLUMN_ID = "_id";

// -- Transfer columns

    /**
     * The device that this transfer belongs to.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String COLUMN_OPPOSIDE_DEVICE = "device";

    /**
     * The name of the device that this transfer belongs to.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String COLUMN_OPPOSIDE_NAME = "name";

    /**
     * The unique key of this transfer.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String COLUMN_KEY = "_key";

    /**
     * The uri to be transferred.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String COLUMN_URL = "url";
    /**
     * The uri of the thumbnail.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String COLUMN_THUMBURL = "thumb";
    /**
     * Local file path for cached thumb.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String COLUMN_THUMBPATH = "thumbcache";

    /**
     * Current status of the transfer, as one of the STATUS_* constants.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String COLUMN_STATUS = "status";

    /**
     * Location where the transferred data should be placed.
     * <P>
     * Type: TEXT
     * </P>
     */
    public static final String COLUMN_LOCALPATH = "path";

    /**
     * Total size of the file being transferred
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String COLUMN_TOTAL_BYTES = "totalbytes";

    /**
     * Number of bytes transferred so far.
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String COLUMN_CURRENT_BYTES = "currentbytes";

    /**
     * Timestamp when the transfer was created.
     * <P>
     * Type: INTEGER (long)
     * </P>
     */
    public static final String COLUMN_CREATE_TIME = "createtime";

    /**
     * Timestamp when the transfer was last modified.
     * <P>
     * Type: INTEGER (long)
     * </P>
     */
    public static final String COLUMN_LAST_MODIFICATION = "lastmod";

    /**
     * The category of the file being transferred.
     */
    public static final String COLUMN_CATEGORY = "category";
    /**
     * Indicate how many files and how many bytes being transfered through this session
     * Type: TEXT
     */
    public static final String COLUMN_DIR_CURRENT_FILE = "fileseq";
    /**
     * Indicate how many files and how many bytes being transfered through this session
     * Type: INTEGER (long)
     */
    public static final String COLUMN_DIR_CURRENT_FILE_CURRENT_BYTES = "fileseq_currentbytes";
    /**
     * Indicate how many files and how many bytes being transfered through this session
     * Type: INTEGER (long)
     */
    public static final String COLUMN_DIR_CURRENT_FILE_TOTAL_BYTES = "fileseq_totalbytes";
    /**
     * Direction of the transfer, as one of the DIRECTION_* constants.
     *
     * Type: INTEGER
     */
    public static final String COLUMN_DIRECTION = "direction";
    /**
     * Indicate the MD5 value of the file
     *
	 * Type: TEXT
     */
    public static final String COLUMN_MD5 = "md5";
    /**
     * Indicate the HALF MD5 value of the file
     *
	 * Type: TEXT
     */
    public static final String COLUMN_HMD5 = "hmd5";
    /**
     * Title of this transfer
     * Type: TEXT
     */
    public static final String COLUMN_FILE_TITLE = "title";

    /**
     * Extended json field
     * Type: TEXT
     */
    public static final String COLUMN_JSON_OBJECT = "json";

    /**
     * Thumbnail state, as one of the THUMB_FLAG_* constants.
     * Type: Integer
     */
    public static final String COLUMN_THUMB_FLAG = "thumbflag";
    /**
     * Network of the transfer, as one of the NETWORK_* constants.
     */
    public static final String COLUMN_NETWORK = "net";
    /**
     * Elapsed time of the transfer.
     * Type: INTEGER
     */
    public static final String COLUMN_ELAPSE_TIME = "elapse";
    /**
     * Priority of the transfer, as one of the PRIORITY_* constants.
     * Type: INTEGER
     */
    public static final String COLUMN_PRIORITY = "priority";
    /**
     * Indicate whether this is a dir
     * Type: INTEGER
     */
    public static final String COLUMN_DIR_FLAG = "isdir";
    /**
     * Indicate whether this transfer's upload status
     * Type: INTEGER
     */
    public static final String COLUMN_LOG_STATUS = "logstatus";
    /**
     * Indicate the logkey that this transfer uploaded
     * Type: TEXT
     */
    public static final String COLUMN_LOG_KEY = "logkey";
    /**
     * Extended apk info
     * Type: TEXT
     */
    public static final String COLUMN_APK_INFO = "apkinfo";
    /**
     * Column indices for the transfer table.
     */
    public static class TransferColumns {
        public int mHandleId;
        public int mDeviceId;
        public int mNameId;
        public int mKeyId;
        public int mFileTagId;
        public int mUrlId;
        public int mThumbUrlId;
        public int mLocalPathId;
        public int mTotalBytesId;
        public int mCurrentBytesId;
        public int mStatusId;
        public int mCreateTimeId;
        public int mLastModId;
        public int mCategoryId;
        public int mDirectionId;
        public int mMD5Id;
        public int mHMD5Id;
        public int mTitleId;
        public int mJsonId;
        public int mThumbPathId;
        public int mNetworkId;
        public int mElapseTimeId;
        public int mPriorityId;
        public int mThumbFlagId;
        public int mApkInfoId;
        public int mDirFlag;

        /**
         * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
         * cursor must carry every column listed here. A null cursor yields an object whose indices
         * are all 0.
         */
        public static TransferColumns fromCursor(Cursor cursor) {
            TransferColumns columns = new TransferColumns();
            if(cursor != null) {
                columns.mHandleId = cursor.getColumnIndexOrThrow(COLUMN_ID);
                columns.mDeviceId = cursor.getColumnIndexOrThrow(COLUMN_OPPOSIDE_DEVICE);
                columns.mUrlId = cursor.getColumnIndexOrThrow(COLUMN_URL);
                columns.mThumbUrlId = cursor.getColumnIndexOrThrow(COLUMN_THUMBURL);
                columns.mLocalPathId = cursor.getColumnIndexOrThrow(COLUMN_LOCALPATH);
                columns.mTotalBytesId = cursor.getColumnIndexOrThrow(COLUMN_TOTAL_BYTES);
                columns.mStatusId = cursor.getColumnIndexOrThrow(COLUMN_STATUS);
                columns.mCreateTimeId = cursor.getColumnIndexOrThrow(COLUMN_CREATE_TIME);
                columns.mLastModId = cursor.getColumnIndexOrThrow(COLUMN_LAST_MODIFICATION);

                columns.mCategoryId = cursor.getColumnIndexOrThrow(COLUMN_CATEGORY);

                columns.mCurrentBytesId = cursor.getColumnIndexOrThrow(COLUMN_CURRENT_BYTES);

                columns.mDirectionId = cursor.getColumnIndexOrThrow(COLUMN_DIRECTION);
                columns.mMD5Id = cursor.getColumnIndexOrThrow(COLUMN_MD5);
				columns.mHMD5Id = cursor.getColumnIndexOrThrow(COLUMN_HMD5);
				columns.mTitleId = cursor.getColumnIndexOrThrow(COLUMN_FILE_TITLE);
				columns.mJsonId = cursor.getColumnIndexOrThrow(COLUMN_JSON_OBJECT);
                columns.mThumbPathId = cursor.getColumnIndexOrThrow(COLUMN_THUMBPATH);
                columns.mNetworkId = cursor.getColumnIndexOrThrow(COLUMN_NETWORK);
                columns.mKeyId = cursor.getColumnIndexOrThrow(COLUMN_KEY);
                columns.mElapseTimeId = cursor.getColumnIndexOrThrow(COLUMN_ELAPSE_TIME);
	            columns.mPriorityId = cursor.getColumnIndexOrThrow(COLUMN_PRIORITY);
                columns.mThumbFlagId = cursor.getColumnIndexOrThrow(COLUMN_THUMB_FLAG);
                columns.mNameId = cursor.getColumnIndexOrThrow(COLUMN_OPPOSIDE_NAME);
                columns.mApkInfoId = cursor.getColumnIndexOrThrow(COLUMN_APK_INFO);
	            columns.mDirFlag = cursor.getColumnIndexOrThrow(COLUMN_DIR_FLAG);
            }
            return columns;
        }
    }

    /**
     * This transfer is waiting to run.
     */
    public static final int STATUS_PENDING = 8;

    /**
     * This transfer is running.
     */
    public static final int STATUS_RUNNING = 9;

    /**
     * This transfer is paused by application.
     */
    public static final int STATUS_PAUSED_BY_APP = 7;

    /**
     * This transfer has successfully completed.
     */
    public static final int STATUS_SUCCESS = 0x0;

    /**
     * This transfer can't be performed because of zapya net not found
     */
    public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 0x01;

    /**
     * This download can't be performed because of insufficient storage
     * space. Typically, this is because the SD card is full.
     */
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 0x02;

    /**
     * There was an error opening a local file for the download. Typically
     * because the file system is missing or full.
     */
    public static final int STATUS_FILE_ERROR = 0x03;

    /**
     * There was an error with the HTTP data.
     */
    public static final int STATUS_HTTP_DATA_ERROR = 0x04;

    /**
     * There was an error with an HTTP request or response.
     */
    public static final int STATUS_HTTP_RESPONSE_ERROR = 0x05;

    /**
     * Some other error occurred on the device.
     */
    public static final int STATUS_UNKNOWN_ERROR = 0x06;

    /**
     * This transfer is waiting for the user to confirm receiving it.
     */
    public static final int STATUS_WAITING_USER_CONFIRM = 0x0015;
    /**
     * This transfer has been cancelled by the user.
     */
    public static final int STATUS_CANCEL = 0x14;
    /**
     * This transfer is waitting for user choose
     */
    public static final int STATUS_WAITTING_USER = 0xc;

    /**
     * Counted as pending by FILTER_STATUS_PENDING.
     */
    public static final int STATUS_WAITTING_WIFI = 0xb;

    /**
     * Counted as pending by FILTER_STATUS_PENDING.
     */
    public static final int STATUS_WAITTING_NETWORK = 0xa;

// -- Push Msg Columns

    /**
     * Id of this push msg
     * Type: INTEGER
     */
    public static final String COLUMN_MSG_ID = "_id";

    /**
     * Msg Type
     * Type: INTEGER
     */
    public static final String COLUMN_MSG_TYPE = "type";
    /**
     * Msg Body
     * Type: TEXT
     */
    public static final String COLUMN_MSG_BODY = "body";
    /**
     * Creation time of the msg
     * Type: INTEGER (long)
     */
    public static final String COLUMN_MSG_CTIME = "ctime";
    /**
     * Start time of the msg
     * Type: INTEGER (long)
     */
    public static final String COLUMN_MSG_START_TIME = "stime";
    /**
     * End time of the msg
     * Type: INTEGER (long)
     */
    public static final String COLUMN_MSG_END_TIME = "etime";
    /**
     * Status of the msg, as one of the MSG_STATUS_* constants.
     */
    public static final String COLUMN_MSG_STATUS = "status";

    /**
     * Shares the name "path" with COLUMN_LOCALPATH, but belongs to the push table.
     */
    public static final String COLUMN_MSG_PATH = "path";

    /**
     * default
     */
    public static final int MSG_STATUS_UNPROCESSED = 0x0;
    /**
     * readed by the msg owner
     */
    public static final int MSG_STATUS_READED = 0x2;
    /**
     * handled by the msg owner
     */
    public static final int MSG_STATUS_PROCESSED = 0x1;
    /**
     * log status delete
     */
    public static final int LOGS_STATUS_DELETE = 0x1;
    /**
     * log status upload
     */
    public static final int LOGS_STATUS_UPLOAD = 0x2;

    public static final int THUMB_FLAG_EMPTY = 0x0;
    public static final int THUMB_FLAG_DONE = 0x1;

    public static final int DIR_FLAG_FILE = 0x0;
    public static final int DIR_FLAG_DIR = 0x1;

    /**
     * Column indices for the push msg table.
     */
    public static class PushMsgColumns {
        public int mId;
        public int mTypeId;
        public int mBodyId;
        public int mCreateTimeId;
        public int mShowTimeId;
        public int mReadId;
        public int mStartTimeId;
        public int mEndTimeId;
        public int mPathId;


        /**
         * Index lookups throw if a column is missing. A null cursor gives all indices 0. mReadId
         * is read from the status column.
         */
        public static PushMsgColumns fromCursor(Cursor cursor) {
            PushMsgColumns columns = new PushMsgColumns();
            if (cursor != null) {
                columns.mId = cursor.getColumnIndexOrThrow(
                        COLUMN_MSG_ID);
                columns.mTypeId = cursor.getColumnIndexOrThrow(COLUMN_MSG_TYPE);
                columns.mBodyId = cursor.getColumnIndexOrThrow(COLUMN_MSG_BODY);
                columns.mCreateTimeId = cursor
                        .getColumnIndexOrThrow(COLUMN_MSG_CTIME);
                columns.mReadId = cursor
                        .getColumnIndexOrThrow(COLUMN_MSG_STATUS);
                columns.mStartTimeId = cursor
                        .getColumnIndexOrThrow(COLUMN_MSG_START_TIME);
                columns.mEndTimeId = cursor
                        .getColumnIndexOrThrow(COLUMN_MSG_END_TIME);
                columns.mPathId = cursor
                        .getColumnIndexOrThrow(COLUMN_MSG_PATH);
            }
            return columns;
        }
    }


    /**
     * Device of who sent the statics info
     */
    public static final String COLUMN_TRAFFIC_DETAIL_DEVICE = "device";

    /**
     * The Last report time
     * Type: INTEGER (long)
     */
    public static final String COLUMN_TRAFFIC_TIME = "time";

    /**
     * Bytes sent via mobile
     * Type: INTEGER (long)
     */
    public static final String COLUMN_TRAFFIC_MOBILE_TX = "m_tx";

    /**
     * Bytes recv via mobile
     * Type: INTEGER (long)
     */
    public static final String COLUMN_TRAFFIC_MOBILE_RX = "m_rx";

    /**
     * Bytes sent via hotspot
     * Type: INTEGER (long)
     */
    public static final String COLUMN_TRAFFIC_HOTSPOT_TX = "h_tx";

    /**
     * Bytes recv via hotspot
     * Type: INTEGER (long)
     */
    public static final String COLUMN_TRAFFIC_HOTSPOT_RX = "h_rx";

    /**
     * Bytes sent via wifi
     * Type: INTEGER (long)
     */
    public static final String COLUMN_TRAFFIC_WIFI_TX = "w_tx";

    /**
     * Bytes recv via wifi
     * Type: INTEGER (long)
     */
    public static final String COLUMN_TRAFFIC_WIFI_RX = "w_rx";


    /**
     * How many times this device send to us
     * Type: INTEGER
     */
    public static final String COLUMN_TRAFFIC_DETAIL_TIMES = "times";

    /**
     * How many of those transfers completed
     * Type: INTEGER
     */
    public static final String COLUMN_TRAFFIC_DETAIL_COMPLETE_TIMES = "stimes";

    /**
     * A statistic information object
     */
    public static class TrafficStatistic {
        /**
         * The unprefixed m fields hold mobile counters, as filled from m_tx and m_rx in
         * fromCursor. mTime holds the time column.
         */
        public long mTx;
        public long mRx;
        public long hTx;
        public long hRx;
        public long wTx;
        public long wRx;
        public long mTime;

        public long getTxTotal() {
            return mTx + wTx + hTx;
        }
        public long getRxTotal() {
            return mRx + wRx + hRx;
        }
        public long getMobileTotal() {
            return mTx + mRx;
        }
        public long getWifiTotal() {
            return wTx + wRx;
        }
        public long getHotspotTotal() {
            return hTx + hRx;
        }

        /**
         * Counts everything not sent or received over mobile. For example, wifi 100 + 50 and
         * hotspot 10 + 5 give 165.
         */
        public long getSaveTotal() {
            return getWifiTotal() + getHotspotTotal();
        }

        /**
         * Reads the cursor's current row, so the caller must position it first. Column indices are
         * resolved anew on every call.
         */
        public static TrafficStatistic fromCursor(Cursor cursor) {
            TrafficStatistic info = new TrafficStatistic();
            if (cursor != null) {
                TrafficColumns columns = TrafficColumns.fromCursor(cursor);
                info.mTime = cursor.getLong(columns.mTimeId);
                info.mTx = cursor.getLong(columns.mMobileTxId);
                info.mRx = cursor.getLong(columns.mMobileRxId);
                info.hTx = cursor.getLong(columns.mHotspotTxId);
                info.hRx = cursor.getLong(columns.mHotspotRxId);
                info.wTx = cursor.getLong(columns.mWifiTxId);
                info.wRx = cursor.getLong(columns.mWifiRxId);
            }
            return info;
        }
    }

    public static class DetailColumns {
        public int mDeviceId;
        public int mCountId;
        public int mSuccessId;

        public static DetailColumns fromCursor(Cursor cursor) {
            DetailColumns columns = new DetailColumns();
            if(cursor != null) {
                columns.mDeviceId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_DETAIL_DEVICE);
                columns.mCountId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_DETAIL_TIMES);
                columns.mSuccessId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_DETAIL_COMPLETE_TIMES);
            }
            return columns;
        }
    }

    public static class TrafficColumns {
        public int mTimeId;
        public int mMobileTxId;
        public int mMobileRxId;
        public int mHotspotTxId;
        public int mHotspotRxId;
        public int mWifiTxId;
        public int mWifiRxId;

        public static TrafficColumns fromCursor(Cursor cursor) {
            TrafficColumns columns = new TrafficColumns();
            if (cursor != null) {
                columns.mTimeId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_TIME);
                columns.mMobileTxId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_MOBILE_TX);
                columns.mMobileRxId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_MOBILE_RX);
                columns.mHotspotTxId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_HOTSPOT_TX);
                columns.mHotspotRxId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_HOTSPOT_RX);
                columns.mWifiTxId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_WIFI_TX);
                columns.mWifiRxId = cursor.getColumnIndexOrThrow(COLUMN_TRAFFIC_WIFI_RX);
            }
            return columns;
        }
    }

    /**
     * Stored in the direction column.
     */
    public static final int DIRECTION_DOWNLOAD = 0;
    public static final int DIRECTION_UPLOAD = 1;
    public static final int DIRECTION_PUSH = 2;

    public static final int PRIORITY_NORMAL = 0x0;
    public static final int PRIORITY_HIGH = 0x1;

    public static final int SORT_BY_LAST_MODIFIED_TIMESTAMP = 0;
    public static final int SORT_BY_CREATED_TIME = 1;

    /**
     * Stored in the net column and selected through FILTER_NETWORK_ZAPYA.
     */
    public static final int NETWORK_ZAPYA = 0;

    public static final int NETWORK_WIFI = 1;

    public static final int NETWORK_ANY = 2;

    private ContentResolver mResolver;

    public DmTransferManager(ContentResolver resolver) {
        mResolver = resolver;
    }

    public static boolean isZapyaNetwork(int network) {
        return network == NETWORK_ZAPYA;
    }

    /**
     * Counts rows in the transfer table and requests only _id to keep the cursor small. Returns 0
     * when the provider gives no cursor.
     */
    public static int getTransferTimes(Context context) {
        Cursor cursor = context.getContentResolver().query(TRANSFER_CONTENT_URI, new String[]{COLUMN_ID}, null, null, null);
        int ret = 0;
        if(cursor != null) {
            ret = cursor.getCount();
            cursor.close();
        }
        return ret;
    }

    /**
     * A null cursor yields a statistic with every counter at 0. Values are copied out of the row
     * before the finally block closes the cursor.
     */
    public static TrafficStatistic getTrafficStatics(Context context) {
        Cursor cursor = trafficQuery(context);
        try {
            if(cursor != null) {
                cursor.moveToFirst();
            }
            return TrafficStatistic.fromCursor(cursor);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Produces one "_id = ?" per id, joined by OR. For example, ids {3, 7} give "(_id = ? OR _id =
     * ? )", paired with the arguments from getWhereArgsForIds.
     */
    static String getWhereClauseForIds(long[] ids) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                whereClause.append("OR ");
            }
            whereClause.append(COLUMN_ID);
            whereClause.append(" = ? ");
        }
        whereClause.append(")");
        return whereClause.toString();
    }

    /**
     * Arguments are positional and must stay in the same order as the placeholders from
     * getWhereClauseForIds.
     */
    static String[] getWhereArgsForIds(long[] ids) {
        String[] whereArgs = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            whereArgs[i] = Long.toString(ids[i]);
        }
        return whereArgs;
    }

    /**
     * Runs a query using the given ContentResolver.
     *
     * @return the query results.
     */
    public Cursor query(Query query, Uri uri) {
        // Passes a null projection so the cursor carries all provider columns, which
        // TransferColumns.fromCursor requires.
        return query.runQuery(mResolver, null, uri);
    }

    /**
     * Filter and sort options for querying transfers.
     */
    public static class Query {
        /** Sort directions for {@link #orderBy(int, int)}. */
        public static final int ORDER_ASCENDING = 1;
        public static final int ORDER_DESCENDING = 2;

        private long[] mIds = null;
        private Integer mStatusFlags = null;
        private String mOrderByColumn = COLUMN_CREATE_TIME;
        private int mOrderDirection = ORDER_DESCENDING;
        private String mDevice = null;
        private String mUrl = null;
        private Integer mNetworkFlags = null;

        private boolean mAccurateStatus = false;

        private int mStatus;

        /**
         * Matches one stored status value exactly, including states no FILTER_STATUS_* flag
         * covers, such as STATUS_CANCEL.
         */
        public Query setFilterByAccurateStatus(int flag) {
            mAccurateStatus = true;
            mStatus = flag;
            return this;
        }
        /**
         * Include only the transfers with these IDs.  Optional.
         *
         * @return this object
         */
        public Query setFilterById(long... ids) {
            mIds = ids;
            return this;
        }

        public Query setFilterByDevice(String device) {
            mDevice = device;
            return this;
        }

        /**
         * A bit mask of FILTER_STATUS_* values, not a STATUS_* code.
         */
        public Query setFilterByStatus(int flags) {
            mStatusFlags = flags;
            return this;
        }

        /**
         * A bit mask of FILTER_NETWORK_* values, not a NETWORK_* code.
         */
        public Query setFilterByNetwork(int flags) {
            mNetworkFlags = flags;
            return this;
        }

        public Query setFilterByUrl(String url) {
            mUrl = url;
            return this;
        }

        /**
         * Change the sort order of the returned results.  Optional.
         *
         * @param column one of the SORT_BY_* constants.
         * @param direction either {@link #ORDER_ASCENDING} or {@link #ORDER_DESCENDING}.
         * @return this object
         */
        public Query orderBy(int column, int direction) {
            // Both arguments are checked before any field is written, so an invalid call throws
            // and leaves the previous ordering in place. The default is create time, descending.
            if (direction != ORDER_ASCENDING && direction != ORDER_DESCENDING) {
                throw new IllegalArgumentException("Invalid direction: " + direction);
            }

            if (column == SORT_BY_LAST_MODIFIED_TIMESTAMP) {
                mOrderByColumn = DmTransferManager.COLUMN_LAST_MODIFICATION;
            } else if (column == SORT_BY_CREATED_TIME) {
                mOrderByColumn = DmTransferManager.COLUMN_CREATE_TIME;
            } else {
                throw new IllegalArgumentException("Cannot order by " + column);
            }
            mOrderDirection = direction;
            return this;
        }

        /**
         * Run this query using the given ContentResolver.
         *
         * @param projection the projection to pass to ContentResolver.query()
         * @return the Cursor returned by ContentResolver.query()
         */
        Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
            List<String> selectionParts = new ArrayList<String>();
            String[] selectionArgs = null;

            if (mIds != null) {
                selectionParts.add(getWhereClauseForIds(mIds));
                selectionArgs = getWhereArgsForIds(mIds);
            }

            // An exact status set by setFilterByAccurateStatus always wins over the flag filter,
            // and nothing in Query clears mAccurateStatus again.
            if(mAccurateStatus) {
                selectionParts.add("(" + statusClause("=", mStatus) + ")");
            } else if (mStatusFlags != null && mStatusFlags != FILTER_STATUS_ALL) {
                List<String> parts = new ArrayList<String>();
                // One pending flag matches four stored states: pending plus the three waiting
                // states. For example, flags 3 (PENDING | RUNNING) produce five equality clauses
                // joined by OR.
                if ((mStatusFlags & FILTER_STATUS_PENDING) != 0) {
                    parts.add(statusClause("=", STATUS_PENDING));
                    parts.add(statusClause("=", STATUS_WAITTING_NETWORK));
                    parts.add(statusClause("=", STATUS_WAITTING_WIFI));
                    parts.add(statusClause("=", STATUS_WAITTING_USER));
                }
                if ((mStatusFlags & FILTER_STATUS_RUNNING) != 0) {
                    parts.add(statusClause("=", STATUS_RUNNING));
                }
                if ((mStatusFlags & FILTER_STATUS_PAUSED) != 0) {
                    parts.add(statusClause("=", STATUS_PAUSED_BY_APP));
                }
                if ((mStatusFlags & FILTER_STATUS_SUCCESSFUL) != 0) {
                    parts.add(statusClause("=", STATUS_SUCCESS));
                }
                // Failure is matched as the range 1..6, so it relies on
                // STATUS_DEVICE_NOT_FOUND_ERROR through STATUS_UNKNOWN_ERROR staying contiguous. A
                // new error code outside that range matches no flag.
                if ((mStatusFlags & FILTER_STATUS_FAILED) != 0) {
                    parts.add("(" + statusClause(">=", STATUS_DEVICE_NOT_FOUND_ERROR) + " AND " + statusClause("<=", STATUS_UNKNOWN_ERROR) + ")");
                }
                if ((mStatusFlags & FILTER_STATUS_RECEIVE_CONFIRM) != 0) {
                    parts.add(statusClause("=", STATUS_WAITING_USER_CONFIRM));
                }
                selectionParts.add("(" + joinStrings(" OR ", parts) + ")");
            }

            // The filter bits are not the stored values. Bit 1 selects net 0, bit 2 selects net 1,
            // and bit 4 selects net 2. For example, flags 3 yield "(net='0' OR net='1')".
            // FILTER_NETWORK_ALL (-1) adds no clause.
            if (mNetworkFlags != null && mNetworkFlags != FILTER_NETWORK_ALL) {
                List<String> parts = new ArrayList<String>();
                if ((mNetworkFlags & FILTER_NETWORK_ZAPYA) != 0) {
                    parts.add(networkClause("=", NETWORK_ZAPYA));
                }
                if ((mNetworkFlags & FILTER_NETWORK_WIFI) != 0) {
                    parts.add(networkClause("=", NETWORK_WIFI));
                }
                if ((mNetworkFlags & FILTER_NETWORK_ANY) != 0) {
                    parts.add(networkClause("=", NETWORK_ANY));
                }
                selectionParts.add("(" + joinStrings(" OR ", parts) + ")");
            }

            // Values for the "?" placeholders are appended in the same order the clauses are added
            // (ids first, then device, then url), so moving one of these blocks means moving its
            // argument handling with it. Status and network values are inlined as literals and add
            // no arguments.
            if (mDevice != null) {
                selectionParts.add(COLUMN_OPPOSIDE_DEVICE + "=?");
                if (selectionArgs != null) {
                    String[] tmp = new String[selectionArgs.length + 1];
                    System.arraycopy(selectionArgs, 0, tmp, 0, selectionArgs.length);
                    tmp[selectionArgs.length] = mDevice;
                    selectionArgs = tmp;
                } else {
                    selectionArgs = new String[]{ mDevice };
                }
            }

            if (mUrl != null) {
                selectionParts.add(COLUMN_URL + "=?");
                if (selectionArgs != null) {
                    String[] tmp = new String[selectionArgs.length + 1];
                    System.arraycopy(selectionArgs, 0, tmp, 0, selectionArgs.length);
                    tmp[selectionArgs.length] = mUrl;
                    selectionArgs = tmp;
                } else {
                    selectionArgs = new String[]{mUrl};
                }
            }
            // All filter groups are combined with AND; alternatives within a group were already
            // joined with OR.
            String selection = joinStrings(" AND ", selectionParts);
            String orderDirection = (mOrderDirection == ORDER_ASCENDING ? "ASC" : "DESC");
            String orderBy = mOrderByColumn + " " + orderDirection;

            return resolver.query(baseUri, projection, selection,
                    selectionArgs, orderBy);
        }

        private String joinStrings(String joiner, Iterable<String> parts) {
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (String part : parts) {
                if (!first) {
                    builder.append(joiner);
                }
                builder.append(part);
                first = false;
            }
            return builder.toString();
        }

        /**
         * The value is quoted, so status 8 renders as status='8'.
         */
        private String statusClause(String operator, int value) {
            return COLUMN_STATUS + operator + "'" + value + "'";
        }

        private String networkClause(String operator, int value) {
            return COLUMN_NETWORK + operator + "'" + value + "'";
        }
    }

    // queries
    public static Cursor trafficQuery(Context context) {
        return context.getContentResolver().query(
		        TRAFFIC_CONTENT_URI, null, null, null, null);
    }

    /**
     * Only positive deltas are put into the values, so zero or negative arguments never reach the
     * provider. If all six are at most 0, update is called with empty values. Returns the row
     * count reported by update.
     */
    public static int trafficInc(Context context, long mobileTx, long mobileRx,
                                 long wifiTx, long wifiRx,
                                 long hotTx, long hotRx) {
        ContentValues values = new ContentValues();
        if (mobileTx > 0) {
            values.put(COLUMN_TRAFFIC_MOBILE_TX, mobileTx);
        }
        if (mobileRx > 0) {
            values.put(COLUMN_TRAFFIC_MOBILE_RX, mobileRx);
        }
        if (wifiTx > 0) {
            values.put(COLUMN_TRAFFIC_WIFI_TX, wifiTx);
        }
        if (wifiRx > 0) {
            values.put(COLUMN_TRAFFIC_WIFI_RX, wifiRx);
        }
        if (hotTx > 0) {
            values.put(COLUMN_TRAFFIC_HOTSPOT_TX, hotTx);
        }
        if (hotRx > 0) {
            values.put(COLUMN_TRAFFIC_HOTSPOT_RX, hotRx);
        }
        return context.getContentResolver().update(
                TRAFFIC_CONTENT_URI, values, null, null);
    }

    /**
     * Filter bits used only by Query, distinct from the STATUS_* values stored in the status
     * column.
     */
    public static final int FILTER_STATUS_PENDING = 1 << 0;
    public static final int FILTER_STATUS_RUNNING = 1 << 1;
    public static final int FILTER_STATUS_PAUSED = 1 << 2;
    public static final int FILTER_STATUS_SUCCESSFUL = 1 << 3;
    public static final int FILTER_STATUS_FAILED = 1 << 4;
    public static final int FILTER_STATUS_RECEIVE_CONFIRM = 1 << 5;
    /**
     * -1 has every bit set, so OR-ing any other flag into it still yields ALL.
     */
    public static final int FILTER_STATUS_ALL = -1;

    public static final int FILTER_NETWORK_ZAPYA = 1 << 0;
    public static final int FILTER_NETWORK_WIFI = 1 << 1;
    public static final int FILTER_NETWORK_ANY = 1 << 2;
    public static final int FILTER_NETWORK_ALL = -1;

    public static class TransDetail {
        public String device;
        public int count;
        public int success;
    }

    /**
     * Never returns null. A null cursor gives an empty list, and a failure while reading keeps the
     * rows already added.
     */
    public static List<TransDetail> getTransDetails(Context context) {
        List<TransDetail> details = new ArrayList<TransDetail>();
        Cursor cursor = context.getContentResolver().query(
		        TRAFFIC_DETAIL_CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null) {
                DetailColumns columns = DetailColumns.fromCursor(cursor);
                while(cursor.moveToNext()) {
                    TransDetail detail = new TransDetail();
                    detail.device = cursor.getString(columns.mDeviceId);
                    detail.count = cursor.getInt(columns.mCountId);
                    detail.success = cursor.getInt(columns.mSuccessId);
                    details.add(detail);
                }
            }
        } catch (Exception e) {
            // return whatever was read before the failure
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return details;
    }

    /**
     * Layout read back by the three getters below: code in (), name in [], package in {}.
     */
    public static String makeApkInfo(int verCode, String verName, String pkgName) {
        return "APK:(" + verCode + ")[" + verName + "]{" + pkgName + "}";
    }

    public static boolean isApkInfo(String apkInfo) {
        return apkInfo != null && apkInfo.startsWith("APK:");
    }

    /**
     * Returns -1 when the text lacks the "APK:" prefix or the parentheses. For makeApkInfo(12,
     * "1.2", "com.x"), which gives "APK:(12)[1.2]{com.x}", this returns 12.
     */
    public static int getVersionCodeFromApkInfo(String apkInfo) {
        int ret = -1;
        if (isApkInfo(apkInfo)) {
            int start = apkInfo.indexOf("(");
            int end = apkInfo.indexOf(")");
            if (start >= 0 && end >= 0 && start <= end) {
                String verCodeStr = apkInfo.substring(start + 1, end);
                ret = Integer.valueOf(verCodeStr);
            }
        }
        return ret;
    }

    /**
     * Takes the text between the first "[" and the first "]". For "APK:(12)[1.2]{com.x}" this is
     * "1.2". Without the prefix or brackets, "" is returned.
     */
    public static String getVersionNameFromApkInfo(String apkInfo) {
        String ret = "";
        if (isApkInfo(apkInfo)) {
            int start = apkInfo.indexOf("[");
            int end = apkInfo.indexOf("]");
            if (start >= 0 && end >= 0 && start <= end) {
                ret = apkInfo.substring(start + 1, end);
            }
        }
        return ret;
    }
    /**
     * Takes the text between the first "{" and the first "}". For "APK:(12)[1.2]{com.x}" this is
     * "com.x". Without the prefix or braces, "" is returned.
     */
    public static String getPkgNameFromApkInfo(String apkInfo) {
        String ret = "";
        if (isApkInfo(apkInfo)) {
            int start = apkInfo.indexOf("{");
            int end = apkInfo.indexOf("}");
            if (start >= 0 && end >= 0 && start <= end) {
                ret = apkInfo.substring(start + 1, end);
            }
        }
        return ret;
    }
}
