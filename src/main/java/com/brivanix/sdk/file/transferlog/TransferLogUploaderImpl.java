/*
 * Reads transfer rows from the logs content provider, turns each into a compact JSON record and
 * hands the batch to the SDK. uploadLogs queries rows whose status is 0 or whose logstatus is 1,
 * builds one record per row with buildLogItem, and after sdk.uploadTransferLogs returns deletes
 * only those sent rows whose status is 0. setSdk must be called first; without an SDK the rows are
 * read but neither sent nor deleted. The work runs either inline or on a one-thread executor,
 * which shutdown closes to new tasks.
 */
package com.brivanix.sdk.file.transferlog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.api.IDmSdk;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.transfer.DmTransferManager;
import com.brivanix.sdk.file.model.NetworkUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferLogUploaderImpl implements TransferLogUploader {

    private static final String logTag = TransferLogUploaderImpl.class.getSimpleName();
    private Context context = null;
    private ExecutorService executor = null;
    private IDmSdk sdk = null;

    /**
     * apiProxy is not stored. The single-thread pool makes asynchronous uploads run one at a time,
     * in the order they were submitted.
     */
    public TransferLogUploaderImpl(DmZapyaApiProxy apiProxy,
            Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Reads package details from an APK file at the given path without installing it. The result
     * is null when parsing fails or the call throws.
     */
    private PackageInfo getApkPackageInfo(String filePath) {
        PackageInfo pkgInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            pkgInfo = pm.getPackageArchiveInfo(
                    filePath,
                    PackageManager.GET_ACTIVITIES
                            | PackageManager.GET_META_DATA);
        } catch (Exception e) {
            DmLogger.error(logTag, "getPackageName", e);
        }
        return pkgInfo;
    }

    /**
     * Matches case-insensitively: image gives 1, audio 2, video 3 and app 4. Any other value,
     * including null, gives 0.
     */
    private int getCategoryType(String ctgString) {
        int type = 0;
        if ("app".equalsIgnoreCase(ctgString)) {
            type = 4;
        } else if ("audio".equalsIgnoreCase(ctgString)) {
            type = 2;
        } else if ("video".equalsIgnoreCase(ctgString)) {
            type = 3;
        } else if ("image".equalsIgnoreCase(ctgString)) {
            type = 1;
        }
        return type;
    }

    /**
     * Fields are added in order, and any exception stops the filling, so a record can lack every
     * key after the failing step. For example, a null path ends the record after "k" and "st".
     */
    private JSONObject buildLogItem(Cursor cursor) {

        JSONObject jsonObject = new JSONObject();
        String displayName = null;
        try {
            // ts records when the record was built, not when the transfer happened.
            jsonObject.put("ts", System.currentTimeMillis());
            int network = NetworkUtil.getInt(cursor, "net");
            if (DmTransferManager.isZapyaNetwork(network)) {
                jsonObject.put("a", 0);
            } else {
                jsonObject.put("a", 1);
            }
            int direction = NetworkUtil.getInt(cursor, "direction");
            // On downloads rDId takes the local host address and oDId the row's device; on uploads
            // the two are swapped.
            if (direction == DmTransferManager.DIRECTION_DOWNLOAD) {
                jsonObject.put("rDId", AppConfig.getHostAddress());
                jsonObject.put("oDId",
                        NetworkUtil.getString(cursor, "device"));
            } else {
                jsonObject.put("rDId",
                        NetworkUtil.getString(cursor, "device"));
                jsonObject.put("oDId", AppConfig.getHostAddress());
            }

            String ctgString = NetworkUtil.getString(cursor, "category");
            jsonObject.put("d", NetworkUtil.getInt(cursor, "direction"));
            jsonObject.put("s", NetworkUtil.getLong(cursor,
                    "totalbytes"));

            int ctgType = getCategoryType(ctgString);

            jsonObject.put("cat", ctgType);
            String logKey = NetworkUtil.getString(cursor, "logkey");
            // A row without a log key gets the current time in milliseconds as its key.
            if (TextUtils.isEmpty(logKey)) {
                logKey = String.valueOf(System.currentTimeMillis());
            }
            jsonObject.put("k", logKey);
            jsonObject.put("st", 0);

            String rawFilePath = NetworkUtil.getString(cursor,
                    "path");
            String fileName = rawFilePath;

            // For "/sdcard/a.mp3", idx is 7 and n becomes "a.mp3". For "a.mp3" (idx -1) or
            // "/a.mp3" (idx 0), the full path is kept.
            int idx = rawFilePath.lastIndexOf('/');
            if (idx > 0) {
                fileName = rawFilePath.substring(idx + 1);
            }
            jsonObject.put("n", fileName);

            displayName = NetworkUtil.getString(cursor, "title");
            // The app test ignores case, but the audio branch below uses equals, so "Audio" still
            // gets cat 2 and skips the artist lookup.
            if ("app".equalsIgnoreCase(ctgString)) {
                String versionName = "";
                String pkgName = "";
                String channel = "";
                PackageInfo pkgInfo = getApkPackageInfo(rawFilePath);
                if (pkgInfo != null) {
                    versionName = pkgInfo.versionName;
                    pkgName = pkgInfo.packageName;
                    if (pkgInfo.applicationInfo.metaData != null) {
                        channel = pkgInfo.applicationInfo.metaData
                                .getString("ZAPYA_CHANNEL");
                    }
                }
                jsonObject.put("cn", channel);
                jsonObject.put("v", versionName);
                jsonObject.put("pkg", pkgName);
            } else if ("audio".equals(ctgString)) {
                try {
                    // If the json column is missing or invalid, the exception is swallowed and the
                    // title from the row is kept.
                    JSONObject itemJson = new JSONObject(NetworkUtil.getString(cursor,
                            "json"));
                    if (itemJson.has("artist")) {
                        jsonObject.put("art", itemJson.getString("artist"));
                    }
                    if (itemJson.has("displayName")) {
                        displayName = itemJson.getString("displayName");
                    }
                } catch (Exception e) {
                    // ignore
                }
            } else if (rawFilePath.endsWith(".apk")) {
                String versionName = "";
                String pkgName = "";
                String channel = "";
                PackageInfo pkgInfo = getApkPackageInfo(rawFilePath);
                if (pkgInfo != null) {
                    versionName = pkgInfo.versionName;
                    pkgName = pkgInfo.packageName;
                    if (pkgInfo.applicationInfo.metaData != null) {
                        channel = pkgInfo.applicationInfo.metaData
                                .getString("ZAPYA_CHANNEL");
                    }
                }
                jsonObject.put("cn", channel);
                jsonObject.put("v", versionName);
                jsonObject.put("pkg", pkgName);
                jsonObject.put("cat", getCategoryType("app"));
            }
            jsonObject.put("t", displayName);
            int status = NetworkUtil.getInt(cursor, "status");
            // Digests are added only for successful transfers. Each blob is turned into a String
            // with the platform default charset.
            if (status == DmTransferManager.STATUS_SUCCESS) {
                byte[] md5Value = NetworkUtil.getBlob(
                        cursor, "md5");
                if (md5Value != null) {
                    jsonObject.put("dgst", new String(md5Value));
                }

                md5Value = NetworkUtil.getBlob(cursor,
                        "hmd5");
                if (md5Value != null) {
                    jsonObject.put("hmd5", new String(md5Value));
                }
            }

        } catch (Exception e) {
            // ignore
        }
        return jsonObject;
    }

    @Override
    public void uploadLogs(boolean async) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Picks rows with status 0 or with logstatus 1; only the status 0 rows are removed
                // after an upload.
                String selection = "status=0 OR logstatus=1";
                Cursor cursor = context.getContentResolver().query(
                        DmTransferManager.LOGS_CONTENT_URI, null, selection, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            JSONArray jsonArray = new JSONArray();
                            StringBuilder ids = new StringBuilder();
                            while (cursor.moveToNext()) {
                                JSONObject jsonObject = buildLogItem(cursor);

                                jsonArray.put(jsonObject);
                                // Collects the row ids as a comma list, e.g. "3,7,9", for the IN
                                // clause of the delete.
                                ids.append(ids.length() > 0 ? "," : "").append(NetworkUtil.getLong(cursor, "_id"));
                            }
                            // The delete runs only after uploadTransferLogs returns. If it throws,
                            // the catch skips the delete and the rows are picked up again on the
                            // next call. Rows matched only through logstatus=1 stay in the table.
                            if (sdk != null) {
                                sdk.uploadTransferLogs(jsonArray);
                                context.getContentResolver().delete(DmTransferManager.LOGS_CONTENT_URI,
                                        "status=0 AND _id IN (" + ids + ")", null);
                            }
                        }
                    } catch (Exception e) {

                    } finally {
                        // The cursor is closed whether the upload succeeds or throws.
                        cursor.close();
                    }
                }
            }
        };

        try {
            // After shutdown, execute throws RejectedExecutionException; the catch swallows it and
            // that task never runs.
            if (async) {
                // 异步执行
                executor.execute(task);
            } else {
                // 同步执行
                task.run();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void setSdk(IDmSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void shutdown() {
        // 任务提交后仍继续执行，等待所有任务结束后回收资源
        executor.shutdown();
    }

}
