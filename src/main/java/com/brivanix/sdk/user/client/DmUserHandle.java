/*
 * Holds one member of a network session: a profile, an IP address, a member type and role, lease
 * counters, an HTTP port, a set of bit flags and an avatar string. It travels between processes as
 * a Parcel and between devices as JSON. The Parcel form carries type, role, the user lease count
 * and the flags, which the JSON form leaves out. Callers drive the leases by ticking counters and
 * resetting them on activity, then asking expired. Equality and hashing rest on the profile alone.
 */
package com.brivanix.sdk.user.client;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.util.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for user handle
 * encapsulate user information, e.g. IP Address, name, avatar...
 *
 * @see DmBaseProfile
 */
public class DmUserHandle implements Parcelable {
    private final String tag = DmUserHandle.class.getName();
    public static final int OP_ADD = 1;
    public static final int OP_REMOVE = 2;
    public static final int OP_CHANGE = 3;
    private DmBaseProfile userProfile;
    private String ipAddr;
    private MEMBER_TYPE type;
    private MEMBER_ROLE role;
    /**
     * Counted up by inactiveTick and compared by expired; resetInactiveTimer clears it when the
     * user is heard from again.
     */
    private int inactiveCount;// counter for lease of user
    private int connInactiveCount;// counter for lease of connection
    /**
     * Defaults to 4 in both field constructors; nothing in this class compares connInactiveCount
     * against it.
     */
    private int maxConnInactiveCount;// max counter for lease of connection
    private int httpPort;// http port
    /**
     * Bit set indexed by sync flag number: flag n lives in bit 1 << n.
     */
    private int dataSyncFlags;
    private String avatar;

    public enum MEMBER_TYPE {
        NONE, HOST, CLIENT, PEER,
    }

    public enum MEMBER_ROLE {
        ME, OTHER
    }

    public DmUserHandle(DmBaseProfile userProfile) {
        this.userProfile = userProfile;
        ipAddr = "";
        type = MEMBER_TYPE.NONE;
        role = MEMBER_ROLE.OTHER;
        inactiveCount = 0;
        connInactiveCount = 0;
        maxConnInactiveCount = 4;
        dataSyncFlags = 0;
        httpPort = 0;
    }

    public DmUserHandle(String displayName, String ipAddr, MEMBER_TYPE type,
                        MEMBER_ROLE role) {
        userProfile = new DmBaseProfile(displayName);
        this.ipAddr = ipAddr;
        this.type = type;
        this.role = role;
        inactiveCount = 0;
        connInactiveCount = 0;
        maxConnInactiveCount = 4;
        dataSyncFlags = 0;
        httpPort = 0;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Starts from the defaults of the profile constructor, with an empty-name profile, then
     * overlays whatever fromJson can read.
     */
    public DmUserHandle(JSONObject jsonObj) {
        this(new DmBaseProfile(""));
        fromJson(jsonObj);
    }

    public DmBaseProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(DmBaseProfile userProfile) {
        this.userProfile = userProfile;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public MEMBER_TYPE getType() {
        return type;
    }

    public void setType(MEMBER_TYPE type) {
        this.type = type;
    }

    public MEMBER_ROLE getRole() {
        return role;
    }

    public void setRole(MEMBER_ROLE role) {
        this.role = role;
    }

    public void resetDataSyncFlags() {
        dataSyncFlags = 0;
    }

    public void setDataSyncFlags(int flags) {
        dataSyncFlags = flags;
    }

    public void clearDataSyncFlags(int syncFlag) {
        // Java masks int shift counts to five bits, so flag numbers run from 0 to 31 and 32 would
        // act as 0.
        dataSyncFlags &= ~(1 << syncFlag);
    }

    public void markDataSyncFlags(int syncFlag) {
        dataSyncFlags |= (1 << syncFlag);
    }

    /**
     * Returns the masked bit, not 0 or 1: after markDataSyncFlags(3) this returns 8 for flag 3, so
     * callers should test for nonzero.
     */
    public int testDataSyncFlags(int syncFlag) {
        return dataSyncFlags & (1 << syncFlag);
    }

    public void resetInactiveTimer() {
        inactiveCount = 0;
    }

    public void inactiveTick() {
        ++inactiveCount;
    }

    public int getInactiveCount() {
        return inactiveCount;
    }

    public void setInactiveCount(int inactiveCount) {
        this.inactiveCount = inactiveCount;
    }

    /**
     * Strictly greater: with maxTick 3 the user expires on the fourth tick without a reset, when
     * the count reaches 4.
     */
    public boolean expired(int maxTick) {
        return inactiveCount > maxTick;
    }

    public void resetConnInactiveCount() {
        connInactiveCount = 0;
    }

    public void connInactiveTick() {
        ++connInactiveCount;
    }

    public int getConnInactiveCount() {
        return connInactiveCount;
    }

    public void setConnInactiveCount(int connInactiveCount) {
        this.connInactiveCount = connInactiveCount;
    }

    public int getMaxConnInactiveCount() {
        return maxConnInactiveCount;
    }

    public void setMaxConnInactiveCount(int maxConnInactiveCount) {
        this.maxConnInactiveCount = maxConnInactiveCount;
    }

    public void setHttpPort(int port) {
        this.httpPort = port;
    }

    public int getHttpPort() {
        return this.httpPort;
    }

    @Override
    public String toString() {
        JSONObject jsonObj = toJson();
        // toJson always returns an object, so in practice this yields its JSON text.
        return jsonObj != null ? jsonObj.toString() : "";
    }

    public String dump() {
        JSONObject jsonObj = toJson();
        // Removes the avatar from a fresh JSON copy so the possibly large avatar string stays out
        // of the dump; the IP still appears both in the prefix and inside the JSON.
        jsonObj.remove("avatar");
        return "User[IP=" + ipAddr + "," + jsonObj.toString() + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The profile travels as its string form, and createFromParcel parses it back as JSON, so
        // the two sides depend on that string being JSON text.
        dest.writeString(userProfile.toString());
        dest.writeString(ipAddr);
        // Type and role are written as fixed numeric codes that createFromParcel maps back; the
        // codes and the write order must match the read side exactly.
        switch (type) {
            case NONE:
                dest.writeInt(0);
                break;
            case HOST:
                dest.writeInt(1);
                break;
            case CLIENT:
                dest.writeInt(2);
                break;
            case PEER:
                dest.writeInt(3);
                break;
        }
        switch (role) {
            case ME:
                dest.writeInt(0);
                break;
            case OTHER:
                dest.writeInt(1);
                break;
        }
        // Only the user lease count is written; connInactiveCount and maxConnInactiveCount come
        // back as 0 and 4 on the receiving side.
        dest.writeInt(inactiveCount);
        dest.writeInt(dataSyncFlags);
        dest.writeString(avatar);
        dest.writeInt(httpPort);
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes by profile only, so two handles with different IPs or types but equal
        // profiles are equal; hashCode uses the same field to stay consistent.
        boolean result = false;
        if (o instanceof DmUserHandle) {
            DmBaseProfile otherProfile = ((DmUserHandle) o).getUserProfile();
            if (otherProfile != null)
                result = otherProfile.equals(userProfile);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return userProfile != null ? userProfile.hashCode() : 0;
    }

    public String getAvatar() {
        return avatar;
    }

    public Bitmap getAvatarBitmap() {
        return (avatar != null) ? BitmapUtils.decodeAvatar(avatar) : null;
    }

    public DmUserHandle toSimple() {
        // Copies through toJson, which carries only profile, IP, avatar and port, so the copy has
        // type NONE, role OTHER, zeroed counters and no flags before its avatar is cleared.
        DmUserHandle copy = new DmUserHandle(toJson());
        copy.setAvatar(null);
        return copy;
    }

    public String toName() {
        String result = "";
        // Gives "name@ip", or just the IP when there is no profile.
        DmBaseProfile userProfile = getUserProfile();
        if (userProfile != null)
            result += userProfile.getDisplayName() + "@";
        result += getIpAddr();
        return result;
    }

    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            // Only these four fields make up the JSON form; type, role, counters and flags stay
            // local.
            jsonObj.put("userProfile", this.userProfile);
            jsonObj.put("ipAddr", this.ipAddr);
            jsonObj.put("avatar", this.avatar);
            jsonObj.put("httpPort", httpPort);
        } catch (JSONException e) {
            DmLogger.warn(tag, e.getMessage());
        }
        return jsonObj;

    }

    public DmUserHandle fromJson(JSONObject jsonObj) {
        try {
            if (jsonObj != null) {
                // A missing key makes safeGet return null, so an absent ipAddr or avatar becomes
                // null, not empty.
                this.ipAddr = safeGet(jsonObj, "ipAddr");
                this.avatar = safeGet(jsonObj, "avatar");
                // The profile is read as a string and reparsed; if this or the port read throws,
                // the exception is logged and fields set before the failure keep their new values
                // while later ones keep their old ones.
                this.userProfile = new DmBaseProfile(new JSONObject(
                        safeGet(jsonObj, "userProfile")));
                // The port is kept as before when the key is absent.
                if (jsonObj.has("httpPort"))
                    this.httpPort = jsonObj.getInt("httpPort");
            }
        } catch (Exception e) {
            DmLogger.warn(tag, e.getMessage());
        }
        return this;
    }

    private String safeGet(JSONObject jsonObj, String name) {
        String value = null;
        try {
            value = jsonObj.getString(name);
        } catch (JSONException e) {
            System.out.println(e.getMessage());
        }
        return value;
    }

    public String getImei() {
        // Returns an empty string when there is no profile.
        return getUserProfile() != null ? getUserProfile().getImei() : "";
    }

    public static final Parcelable.Creator<DmUserHandle> CREATOR = new Parcelable.Creator<DmUserHandle>() {

        @Override
        public DmUserHandle[] newArray(int size) {
            return new DmUserHandle[size];
        }

        @Override
        public DmUserHandle createFromParcel(Parcel source) {
            DmUserHandle member = null;
            try {
                // If the profile text fails to parse, null is returned at once and the rest of the
                // parcel is left unread.
                member = new DmUserHandle(new DmBaseProfile(new JSONObject(
                        source.readString())));
            } catch (JSONException e) {
                return member;
            }
            member.setIpAddr(source.readString());
            // An unknown type code leaves the constructor default NONE; an unknown role code below
            // leaves OTHER.
            switch (source.readInt()) {
                case 0:
                    member.setType(MEMBER_TYPE.NONE);
                    break;
                case 1:
                    member.setType(MEMBER_TYPE.HOST);
                    break;
                case 2:
                    member.setType(MEMBER_TYPE.CLIENT);
                    break;
                case 3:
                    member.setType(MEMBER_TYPE.PEER);
                    break;
            }
            switch (source.readInt()) {
                case 0:
                    member.setRole(MEMBER_ROLE.ME);
                    break;
                case 1:
                    member.setRole(MEMBER_ROLE.OTHER);
                    break;
            }
            // Reads follow the exact order of writeToParcel: counter, flags, avatar, then port.
            member.setInactiveCount(source.readInt());
            member.setDataSyncFlags(source.readInt());

            member.setAvatar(source.readString());
            member.setHttpPort(source.readInt());
            return member;
        }
    };

}
