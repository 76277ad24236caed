/*
 * Turns a push message's scheme and scheme-specific part into file metadata or a byte size.
 * getSize and getFileInfo both dispatch on the scheme. Installed apps are looked up through
 * PackageManager. Audio, video and image entries are found by appending the identifier to the
 * matching MediaStore external content URI. Other schemes are read straight from the file system
 * by path. Each info builder fills a FileInfo and returns null when no readable path results, so
 * callers get either a usable record or nothing. FileInfo then serializes itself to JSON,
 * optionally with fetch and thumbnail URLs for a given server host.
 */
package com.brivanix.sdk.file.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.brivanix.api.DmPushMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import org.json.JSONObject;

public class FileInfoFactory {

    /**
     * Selectors passed to buildPathInfo. TYPE_VIDEO_FOLDER adds an extension to bare file names,
     * and TYPE_APK forces APK metadata parsing even without an .apk suffix. TYPE_DEFAULT does
     * neither.
     */
    private static int TYPE_DEFAULT = 0;
    private static int TYPE_VIDEO_FOLDER = 1;
    private static int TYPE_APK = 2;

    /**
     * Schemes not matched here, including folder, paint, folder_video and apk, fall through to the
     * plain file length of the scheme-specific part, so a missing path yields 0.
     */
    public static long getSize(Context context, DmPushMessage msg) {
        return "app".equals(msg.getScheme()) ? getAppSize(context, msg.getSchemeSpecificPart())
                : "audio".equals(msg.getScheme()) ? getAudioSize(context, msg.getSchemeSpecificPart())
                : "video".equals(msg.getScheme()) ? getVideoSize(context, msg.getSchemeSpecificPart())
                : "image".equals(msg.getScheme()) ? getImageSize(context, msg.getSchemeSpecificPart())
                        : getFileSize(msg.getSchemeSpecificPart());
    }

    /**
     * Unlike getSize, an unrecognised scheme leaves fi null and the method returns null. The
     * message's extra string is copied onto any result so that it reaches the JSON produced by
     * FileInfo.toJson.
     */
    public static FileInfo getFileInfo(Context context, DmPushMessage msg, String devId) {
        FileInfo fi = null;
        if ("app".equals(msg.getScheme())) {
            fi = getAppInfo(context, msg.getSchemeSpecificPart());
        } else if ("audio".equals(msg.getScheme())) {
            fi = getAudioInfo(context, msg.getSchemeSpecificPart());
        } else if ("video".equals(msg.getScheme())) {
            fi = getVideoInfo(context, msg.getSchemeSpecificPart());
        } else if ("image".equals(msg.getScheme())) {
            fi = getImageInfo(context, msg.getSchemeSpecificPart());
        } else if ("folder".equals(msg.getScheme())) {
            fi = getFolderInfo(context, msg.getSchemeSpecificPart(), devId);
        } else if ("paint".equals(msg.getScheme())) {
            fi = getPaintInfo(context, msg.getSchemeSpecificPart());
        } else if ("folder_video".equals(msg.getScheme())) {
            fi = buildPathInfo(context, msg.getSchemeSpecificPart(), TYPE_VIDEO_FOLDER);
        } else if ("apk".equals(msg.getScheme())) {
            fi = buildPathInfo(context, msg.getSchemeSpecificPart(), TYPE_APK);
        }
        if (fi != null) {
            fi.extra = msg.getExtra();
        }
        return fi;
    }

    /**
     * Describes an installed package by its source APK. An unknown package raises
     * NameNotFoundException, which leaves path null so the check below returns null; an unreadable
     * sourceDir also returns null. The title is the app label with ".apk" appended, so a label
     * Notes gives Notes.apk.
     */
    public static FileInfo getAppInfo(Context context, String packageName) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.identifier = packageName;
        fileInfo.category = "app";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            fileInfo.path = appInfo.sourceDir;
            if (fileInfo.path != null) {
                File file = new File(fileInfo.path);
                fileInfo.size = file.length();
            }
            fileInfo.title = appInfo.loadLabel(pm).toString() + ".apk";

            fileInfo.versionCode = packageInfo.versionCode;
            fileInfo.version = packageInfo.versionName;
            fileInfo.packageName = packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (fileInfo.path != null) {
            File file = new File(fileInfo.path);
            if (!file.canRead()) {
                fileInfo = null;
            }
        } else {
            fileInfo = null;
        }
        return fileInfo;
    }

    /**
     * Returns the length of the installed package's source APK, or 0 when the package is not found
     * or has no sourceDir.
     */
    public static long getAppSize(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getPackageInfo(packageName, 0).applicationInfo;
            if (appInfo.sourceDir != null) {
                File file = new File(appInfo.sourceDir);
                return file.length();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }

    /**
     * Looks up one row by appending the identifier as a path segment to the external audio content
     * URI, and reads only the first row. Path, title and size come from the DATA, DISPLAY_NAME and
     * SIZE columns. The record is kept only when DATA gives a path that File.canRead accepts.
     */
    public static FileInfo getAudioInfo(Context context, String identifier) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.identifier = identifier;
        fileInfo.category = "audio";
        Uri uri = Uri.withAppendedPath(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, identifier);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        // A null or empty cursor leaves path null, which the readability check below turns into a
        // null result.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int titleCol = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int sizeCol = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            fileInfo.path = cursor.getString(pathCol);
            fileInfo.size = cursor.getLong(sizeCol);
            fileInfo.title = cursor.getString(titleCol);
        }
        // The cursor is closed before the readability check, whether or not it held a row.
        if (cursor != null) {
            cursor.close();
        }

        if (fileInfo.path != null) {
            File file = new File(fileInfo.path);
            if (!file.canRead()) {
                fileInfo = null;
            }
        } else {
            fileInfo = null;
        }

        return fileInfo;
    }

    /**
     * Same lookup as getAudioInfo but reads only the SIZE column; 0 is returned when the query
     * yields no cursor or no rows.
     */
    public static long getAudioSize(Context context, String identifier) {
        long size = 0;
        Uri uri = Uri.withAppendedPath(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, identifier);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int sizeCol = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
            size = cursor.getLong(sizeCol);
        }
        if (cursor != null) {
            cursor.close();
        }

        return size;
    }

    /**
     * Mirrors getAudioInfo against the external video table, with category "video" and the same
     * null result for a missing or unreadable path.
     */
    public static FileInfo getVideoInfo(Context context, String identifier) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.identifier = identifier;
        fileInfo.category = "video";
        Uri uri = Uri.withAppendedPath(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, identifier);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int titleCol = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            int sizeCol = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            fileInfo.path = cursor.getString(pathCol);
            fileInfo.size = cursor.getLong(sizeCol);
            fileInfo.title = cursor.getString(titleCol);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (fileInfo.path != null) {
            File file = new File(fileInfo.path);
            if (!file.canRead()) {
                fileInfo = null;
            }
        } else {
            fileInfo = null;
        }

        return fileInfo;
    }

    /**
     * Video counterpart of getAudioSize: SIZE of the first matching row, or 0 when nothing
     * matches.
     */
    public static long getVideoSize(Context context, String identifier) {
        long size = 0;
        Uri uri = Uri.withAppendedPath(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, identifier);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int sizeCol = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
            size = cursor.getLong(sizeCol);
        }
        if (cursor != null) {
            cursor.close();
        }

        return size;
    }

    /**
     * Mirrors getAudioInfo against the external images table, with category "image".
     */
    public static FileInfo getImageInfo(Context context, String identifier) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.identifier = identifier;
        fileInfo.category = "image";
        Uri uri = Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, identifier);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int pathCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int titleCol = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int sizeCol = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            fileInfo.path = cursor.getString(pathCol);
            fileInfo.size = cursor.getLong(sizeCol);
            fileInfo.title = cursor.getString(titleCol);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (fileInfo.path != null) {
            File file = new File(fileInfo.path);
            if (!file.canRead()) {
                fileInfo = null;
            }
        } else {
            fileInfo = null;
        }

        return fileInfo;
    }

    /**
     * Image counterpart of getAudioSize: SIZE of the first matching row, or 0 when nothing
     * matches.
     */
    public static long getImageSize(Context context, String identifier) {
        long size = 0;
        Uri uri = Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, identifier);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            int sizeCol = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
            size = cursor.getLong(sizeCol);
        }
        if (cursor != null) {
            cursor.close();
        }

        return size;
    }

    /**
     * Returns null when the identifier is null or does not exist. A directory is described by
     * buildDirInfo only when a requesting device id is given, and is otherwise null. A regular
     * file goes through buildPathInfo with TYPE_DEFAULT.
     */
    public static FileInfo getFolderInfo(Context context, String identifier, String requestDev) {
        FileInfo fileInfo = null;
        if (identifier != null) {
            File file = new File(identifier);
            if (file.exists()) {
                if (file.isDirectory()) {
                    if (requestDev != null) {
                        fileInfo = buildDirInfo(context, identifier, requestDev);
                    }
                } else {
                    fileInfo = buildPathInfo(context, identifier, TYPE_DEFAULT);
                }
            }
        }
        return fileInfo;
    }

    /**
     * Builds the same record as a default path and relabels it with category "paint"; a null
     * result stays null.
     */
    public static FileInfo getPaintInfo(Context context, String identifier) {
        FileInfo fileInfo = buildPathInfo(context, identifier, TYPE_DEFAULT);
        if (fileInfo != null) {
            fileInfo.category = "paint";
        }
        return fileInfo;
    }

    /**
     * Describes a path with category "folder" and subtype "file", using the file's length and
     * name. It returns null for a null or unreadable path. The readability check runs before APK
     * parsing, so the archive is opened only when it can be read.
     */
    public static FileInfo buildPathInfo(Context context, String identifier, int type) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.identifier = identifier;
        fileInfo.path = identifier;
        fileInfo.category = "folder";
        fileInfo.subtype = "file";
        if (fileInfo.path != null) {
            File file = new File(fileInfo.path);
            fileInfo.size = file.length();
            fileInfo.title = file.getName();
            // For a video folder item, a name without any dot gets ".mp4": "clip" becomes
            // "clip.mp4", while "clip.avi" is left alone.
            if (type == TYPE_VIDEO_FOLDER) {
                int idx = fileInfo.title.lastIndexOf('.');
                if (idx == -1) {
                    fileInfo.title += ".mp4";
                }
            }
        } else {
            fileInfo.title = identifier;
        }
        if (fileInfo.path != null) {
            File file = new File(fileInfo.path);
            if (!file.canRead()) {
                fileInfo = null;
            }
        } else {
            fileInfo = null;
        }
        // APK metadata is read when the type demands it or the path ends in ".apk". If
        // getPackageArchiveInfo returns null, the title stays the file name.
        if (fileInfo != null) {
            if (type == TYPE_APK || fileInfo.path.endsWith(".apk")) {
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(identifier, PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    fileInfo.versionCode = info.versionCode;
                    fileInfo.version = info.versionName;
                    fileInfo.packageName = info.packageName;
                    // The label comes from the APK's own resources, and without one the package
                    // name is used. ".apk" is appended either way, so package com.example.app with
                    // no label gives com.example.app.apk.
                    fileInfo.title = getApkLabel(identifier, context);
                    if (fileInfo.title == null) {
                        fileInfo.title = fileInfo.packageName;
                    }
                    fileInfo.title += ".apk";
                }
            }
        }
        return fileInfo;
    }

    /**
     * Plain File.length of the path; a null identifier yields 0.
     */
    public static long getFileSize(String identifier) {
        long size = 0;
        if (identifier != null) {
            File file = new File(identifier);
            size = file.length();
        }
        return size;
    }

    /**
     * Directory record whose size comes from FileIndex.getDirSize, keyed by the requesting device
     * and the path, rather than from the file system here.
     */
    private static FileInfo buildDirInfo(Context context, String identifier, String requestDev) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.identifier = identifier;
        fileInfo.path = identifier;
        fileInfo.category = "folder";
        fileInfo.subtype = "dir";
        fileInfo.size = FileIndex.getDirSize(requestDev, identifier);
        if (fileInfo.path != null) {
            // The title is the text after the last slash: "/sdcard/DCIM" gives idx 8 and title
            // "DCIM". With no slash, lastIndexOf returns -1, idx becomes 0 and the whole path is
            // used.
            int idx = fileInfo.path.lastIndexOf('/') + 1;
            if (idx > 0) {
                fileInfo.title = fileInfo.path.substring(idx);
            } else {
                fileInfo.title = fileInfo.path;
            }
        } else {
            fileInfo.title = identifier;
        }
        return fileInfo;
    }

    // Reads the label of an uninstalled APK through the hidden PackageParser and AssetManager APIs.
    private static String getApkLabel(String filePath, Context ctx) {
        String PATH_PackageParser = "android.content.pm.PackageParser";
        String PATH_AssetManager = "android.content.res.AssetManager";
        try {
            Class<?> pkgParserCls = Class.forName(PATH_PackageParser);
            Constructor<?> pkgParserCt = pkgParserCls
                    .getConstructor(new Class[]{String.class});
            // The parser is built with the archive path and asked to parse it with default display
            // metrics and flags 0; a null parse result means no label can be read.
            Object pkgParser = pkgParserCt.newInstance(new Object[]{filePath});
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod(
                    "parsePackage", new Class<?>[]{File.class, String.class,
                            DisplayMetrics.class, int.class});
            Object pkgParserPkg = pkgParser_parsePackageMtd.invoke(pkgParser,
                    new Object[]{new File(filePath), filePath, metrics, 0});
            if (pkgParserPkg == null) {
                return null;
            }
            // The parsed package's applicationInfo field carries labelRes, the resource id of the
            // label inside the APK.
            Field appInfoFld = pkgParserPkg.getClass().getDeclaredField(
                    "applicationInfo");
            if (appInfoFld.get(pkgParserPkg) == null) {
                return null;
            }
            ApplicationInfo info = (ApplicationInfo) appInfoFld
                    .get(pkgParserPkg);
            // A fresh AssetManager with the APK added as an asset path is wrapped in a Resources
            // that reuses this context's display metrics and configuration, so resource ids
            // resolve against the APK instead of this app.
            Class<?> assetMagCls = Class.forName(PATH_AssetManager);
            Object assetMag = assetMagCls.newInstance();
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
                    "addAssetPath", new Class[]{String.class});
            assetMag_addAssetPathMtd.invoke(assetMag, new Object[]{filePath});
            Class<Resources> resCls = Resources.class;
            Resources res = ctx.getResources();
            Constructor<Resources> resCt = resCls.getConstructor(new Class[]{
                    assetMag.getClass(), res.getDisplayMetrics().getClass(),
                    res.getConfiguration().getClass()});
            res = resCt.newInstance(new Object[]{assetMag,
                    res.getDisplayMetrics(), res.getConfiguration()});
            // A labelRes of 0 means there is no resource label, so null is returned. Any
            // reflection or lookup failure is swallowed and also returns null.
            if (info != null) {
                if (info.labelRes != 0) {
                    return res.getText(info.labelRes).toString();
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Flat record of one shareable item. Its fields are public and are filled directly by the
     * factory methods above.
     */
    public static class FileInfo {
        public String category;

        public String title;

        public String subtype;

        public String identifier;

        public String path;

        public long size;

        public int versionCode;

        public String version;

        public String packageName;

        /**
         * Emitted as lKey. When unset, toJson substitutes the current time in milliseconds, so two
         * calls can emit different keys.
         */
        public String localKey;

        public String extra;

        /**
         * Version, version code and package name are written together only when version is
         * non-null, so records without a version omit all three. Any exception is swallowed and
         * the partly filled object is returned.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                if (version != null) {
                    json.put("version", version);
                    json.put("ver_code", versionCode);
                    json.put("pkg_name", packageName);
                }
                if (localKey != null) {
                    json.put("lKey", localKey);
                } else {
                    json.put("lKey", String.valueOf(System.currentTimeMillis()));
                }
                if (extra != null) {
                    json.put("extra", extra);
                }
                json.put("category", category);
                json.put("path", path);
                json.put("size", size);
                json.put("subtype", subtype);
                json.put("title", title);
            } catch (Exception e) {

            }
            return json;
        }

        /**
         * Adds download and thumbnail URLs on port 9876 of serverFrom, plus an owner field. For
         * category image, identifier 12 and title "a b.jpg", url ends in
         * /media/db/fetch/image/12/a+b.jpg and thumb_url ends in
         * /media/db/thumb/image/12/sa+b.jpg.bmp, because URLEncoder turns spaces into plus signs.
         */
        public JSONObject toJson(String serverFrom) {
            JSONObject json = toJson();
            String urlPath;
            try {
                // A null identifier or title makes URLEncoder.encode throw. The outer catch then
                // returns the base JSON without whichever of url, thumb_url and owner were not yet
                // added.
                String encodeId = URLEncoder.encode(identifier, "UTF-8");
                try {
                    urlPath = "/media/db/fetch/" + category + "/" + encodeId
                            + "/" + URLEncoder.encode(title, "UTF-8");
                    json.put("url", "http://" + serverFrom + ":9876" + urlPath);
                } catch (UnsupportedEncodingException ex) {
                }
                try {
                    urlPath = "/media/db/thumb/" + category + "/" + encodeId
                            + "/s" + URLEncoder.encode(title, "UTF-8") + ".bmp";
                    json.put("thumb_url", "http://" + serverFrom + ":9876"
                            + urlPath);
                } catch (UnsupportedEncodingException ex) {
                }
                if (extra != null) {
                    json.put("extra", extra);
                }
                json.put("owner", serverFrom);
            } catch (Exception e) {

            }
            return json;
        }
    }
}
