/*
 * Holds one network user's identity: nickname, IMEI, version, package, OS, addresses, hotspot flag
 * and CMS port. It is filled from a profile, from the installed package info, or from a JSON
 * object with short keys, and toString writes those keys back as JSON. Parceling sends only that
 * JSON string, which CREATOR parses again through fromJson. Equality and hashing use getKey, so
 * two users with the same IMEI and package count as one.
 */
package com.brivanix.sdk.user.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivanix.sdk.config.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class DmWlanUser implements Parcelable{

	public static final String USER_NICK="NICK";
	public static final String USER_IMEI="IMEI";
	public static final String USER_ZAPYA_VERSION="ZVER";
	public static final String USER_ZAPYA_VERCODE="ZCOD";
	public static final String USER_PKG_NAME="PKG";
	public static final String USER_APP_NAME="APP";
	public static final String USER_OS_TYPE="OS";
	public static final String USER_IP="IP";
	public static final String USER_GROUP_IP="GRP";
	public static final  String USER_FROM="FR";
	public static final String USER_HS_FLAG="HS";
	public static final String USER_CMS_PORT = "CP";

	
	public String nick;
	public String imei;
	public String zapyaVersion;
	public String zapyaVerCode;
	public int from;
	public String osType;
	public String ip;
	public String groupIp;
	public String pkgName;
	public String appName;
	public boolean hotspot;
	public int grpCmsPort;
	public byte[] md5;
	public long lastTime;
	
	@Override
	public int describeContents() {
		return 0;
	}

	
	public DmWlanUser()
	{
		Context ctx = AppConfig.getContext();
		if(ctx != null)
		{
			String pkg = ctx.getPackageName();
			try {
				// Each of the three fields asks the package manager again; if the package is not
				// found, the fields not yet set stay null.
				zapyaVerCode = 	""+ctx.getPackageManager().getPackageInfo(pkg, 0).versionCode;
				zapyaVersion = ctx.getPackageManager().getPackageInfo(pkg, 0).versionName;
				appName = ctx.getPackageManager().getPackageInfo(pkg, 0).applicationInfo.loadLabel(ctx.getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {			
			} 
		}
		
	}
	
	public DmWlanUser(DmBaseProfile profile)
	{
		setProfile(profile);
	}
	
	public void setProfile(DmBaseProfile profile)
	{
		// A null profile sets only nick to "N/A" and leaves every other field at its current
		// value.
		if(profile != null)
		{
			nick = profile.getDisplayName();
			imei = profile.getImei();
			osType = profile.getOSType();
			zapyaVerCode = profile.getVerCode();
			zapyaVersion = profile.getVersion();
			appName = profile.getAppName();
			pkgName = profile.getAppPackage();
			from = profile.getFrom();
		}else
		{
			nick = "N/A";
		}
		
	}
	
	public String getKey()
	{
		// For example, IMEI "A1" with package "p" gives "A1p". A null IMEI gives the package
		// alone, and a null package becomes the text "null".
		return imei == null ? ""+pkgName : imei+pkgName;
	}
	
	public DmWlanUser(JSONObject json)
	{
		try {
			// optString, optInt and optBoolean give "", 0 and false for missing keys. So these
			// fields are empty rather than null, and only ip is null when absent.
			nick = json.optString(USER_NICK);
			groupIp = json.optString(USER_GROUP_IP);
			imei = json.optString(USER_IMEI);
			osType = json.optString(USER_OS_TYPE);
			zapyaVerCode = json.optString(USER_ZAPYA_VERCODE);
			zapyaVersion = json.optString(USER_ZAPYA_VERSION);
			from = json.optInt(USER_FROM);
			ip = json.has(USER_IP) ? json.getString(USER_IP) : null;
			pkgName = json.optString(USER_PKG_NAME);
			appName = json.optString(USER_APP_NAME);
			hotspot = json.optBoolean(USER_HS_FLAG);
			grpCmsPort = json.optInt(USER_CMS_PORT);
		} catch (JSONException e) {
		}
	}

	
	public static DmWlanUser fromJSONObject(JSONObject json)
	{
		return new DmWlanUser(json);
	}
	
	public static DmWlanUser fromJson(String json)
	{
		try {
			return new DmWlanUser(new JSONObject(json));
		} catch (JSONException e) {
			// Malformed text still yields an object, built from package info with no nick, IMEI or
			// IP.
			return new DmWlanUser();
		}		
	}


	@Override
	public String toString()
	{
		JSONObject json = new JSONObject();
		try {
		
			// With org.json, putting a null value drops the key. A null ip is then omitted and
			// reads back as null.
			json.put(USER_NICK, this.nick);
			json.put(USER_IMEI, this.imei);
			json.put(USER_ZAPYA_VERSION, this.zapyaVersion);
			json.put(USER_ZAPYA_VERCODE, this.zapyaVerCode);
			json.put(USER_OS_TYPE, this.osType);
			json.put(USER_IP, this.ip);
			json.put(USER_GROUP_IP, this.groupIp);
			json.put(USER_FROM, this.from);
			json.put(USER_PKG_NAME, this.pkgName);
			json.put(USER_APP_NAME, this.appName);
			json.put(USER_CMS_PORT, this.grpCmsPort);
			json.put(USER_HS_FLAG, this.hotspot);
		} catch (JSONException e) {
		}
		return json.toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// md5 and lastTime are not in the JSON, so they do not survive a parcel round trip.
		dest.writeString(this.toString());
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o instanceof DmWlanUser)
		{
			DmWlanUser u = (DmWlanUser) o;
			return this.getKey().equals(u.getKey());
		}
		// Objects of any other type fall back to identity comparison.
		return super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return getKey().hashCode();
	}

	public static final Parcelable.Creator<DmWlanUser> CREATOR = new Creator() {
		
		@Override
		public DmWlanUser[] newArray(int size) {
			return new DmWlanUser[size];
		}
		
		@Override
		public DmWlanUser createFromParcel(Parcel source) {
			return DmWlanUser.fromJson(source.readString());
		}
	};

}
