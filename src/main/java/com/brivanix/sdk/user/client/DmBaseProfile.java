/*
 * Holds a device profile's identity and app details and converts it to and from JSON. The String
 * constructor fills fields from AppConfig and the running app's package info, and marks the source
 * as FROM_OTHER. The JSONObject constructor reads the same keys back and keeps that object. toJson
 * writes into the kept object when there is one, so unknown keys survive a round trip. displayName
 * is encoded with UserIdCodec on output and decoded in initJSON. Equality and hashing use imei
 * alone.
 */
package com.brivanix.sdk.user.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.codec.UserIdCodec;

import org.json.JSONException;
import org.json.JSONObject;

public class DmBaseProfile {

    private String imei;
    private String mac;
    private String displayName;
    private String osType;
    private String version;
    private String versionCode;
    private String appName;
    private String appPkg;
    private JSONObject orgJsonObject;
    private int from;
    public static final int FROM_1X = 0;
    public static final int FROM_NANA = 1;
    public static final int FROM_OTHER = 100;
    private JSONObject extra;

    public DmBaseProfile(String displayName) {
        imei = AppConfig.getHostAddress();
        mac = AppConfig.getDeviceMac();
        this.displayName = displayName;
        // A null name becomes "N/A", so toJson's displayName.getBytes always has a value.
        if (displayName == null) {
            this.displayName = "N/A";
        }
        osType = "Android " + Build.VERSION.RELEASE;
        Context context = AppConfig.getContext();
        if (context != null) {
            String pkg = context.getPackageName();
            try {
                // If the package lookup throws NameNotFoundException, this field and the later
                // ones stay null, and from is still set below. With a null Context, all four stay
                // null.
                versionCode = "" + context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
                version = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
                appName = context.getPackageManager().getPackageInfo(pkg, 0).applicationInfo
                        .loadLabel(context.getPackageManager()).toString();
                appPkg = context.getPackageManager().getPackageInfo(pkg, 0).packageName;
            } catch (PackageManager.NameNotFoundException ex) {

            }
        }
        from = FROM_OTHER;
    }


    public DmBaseProfile(JSONObject profileJson) {
        initJSON(profileJson);
    }

    private void initJSON(JSONObject profileJson) {
        // optString returns an empty string for a missing key, so these fields are never null
        // after parsing, and the displayName null check below always passes.
        extra = profileJson.optJSONObject("extra");
        imei = profileJson.optString("imei");
        mac = profileJson.optString("mac");
        osType = profileJson.optString("osType");
        version = profileJson.optString("version");
        versionCode = profileJson.optString("versionCode");
        appName = profileJson.optString("appName");
        appPkg = profileJson.optString("appPkg");
        this.orgJsonObject = profileJson;
        displayName = profileJson.optString("displayName");
        if (displayName != null) {
            displayName = new String(UserIdCodec.decode(displayName.toCharArray()));
        }
        // A missing "from" key yields 0, which equals FROM_1X.
        from = profileJson.optInt("from");
    }

    public void setExtra(JSONObject extra) {
        this.extra = extra;
    }


    public void setMac(String mac) {
        this.mac = mac;
    }


    public String getImei() {
        return imei;
    }

    public int getFrom() {
        return this.from;
    }

    public JSONObject getExtra() {
        return this.extra;
    }

    public String getVersion() {
        return this.version;
    }

    public String getVerCode() {
        return this.versionCode;
    }

    public String getOSType() {
        return this.osType;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getAppPackage() {
        return this.appPkg;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getMac() {
        return this.mac;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        // When built from JSON, this writes into and returns the very object passed to the
        // constructor, so the caller's JSONObject changes as well.
        if (orgJsonObject != null) {
            json = orgJsonObject;
        } else {
            json = new JSONObject();
        }
        try {
            // Putting a null extra removes the "extra" key instead of storing a null value.
            json.put("extra", this.extra);
            json.put("mac", mac);
            json.put("imei", imei);
            json.put("osType", osType);
            json.put("version", version);
            json.put("versionCode", versionCode);
            json.put("appName", appName);
            json.put("appPkg", appPkg);
            json.put("from", from);
            json.put("displayName", UserIdCodec.encode(displayName.getBytes()));
        } catch (JSONException e) {
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DmBaseProfile) {
            DmBaseProfile p = (DmBaseProfile) o;
            // A profile with a null imei is unequal to every object, itself included.
            return imei != null && imei.equals(p.getImei());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return imei != null ? imei.hashCode() : 0;
    }
}
