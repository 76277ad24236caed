/*
 * Runs the SDK's proxy inside a Robolectric test and turns its callbacks into checkable state. The
 * constructor fills DmApiConfig, sets a profile, registers this object as the callback and blocks
 * until the proxy reports ready. Most callbacks add one text line to events; network, WLAN-user,
 * inviter and login-request callbacks also, or instead, replace a volatile field. Tests poll both
 * through waitFor and await, which pump Robolectric's main looper while they wait. The static
 * helpers shape what the SDK sees: the Wi-Fi link (setLink), an active Wi-Fi network plus its
 * broadcast (setWifiActive), and whether a TCP port accepts connections (listening).
 */
package com.brivanix.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.connection.network.DmNetworkInfo;
import com.brivanix.sdk.user.client.DmBaseProfile;
import com.brivanix.sdk.user.client.DmUserHandle;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The SDK in the test's JVM, started as a program starts it, and one line per callback it reports, e.g.
 * "userUpdate 127.0.0.3 2" or "leaveGroupDone 1 19". One per JVM (the SDK's state is static).
 */
public class SdkDevice extends DmLinkCallbackAbastract {
    /**
     * A condition polled by waitFor; an exception it throws leaves waitFor at once.
     */
    public interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Synchronized here and volatile below so the test thread's polling sees writes made by
     * whichever thread delivers a callback; lines are never removed, so a line recorded by an
     * earlier test still matches.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final DmZapyaApiProxy proxy;
    /**
     * Replaced as a whole by updateNetworkInfo and never null, so readers can iterate without a
     * null check.
     */
    volatile List<DmNetworkInfo> networks = new ArrayList<DmNetworkInfo>();
    volatile List<DmWlanUser> wlanUsers = new ArrayList<DmWlanUser>();
    /**
     * Inviter from the latest onInvite, kept so a test can hand it back to inviteResponse.
     */
    volatile DmWlanUser invitedBy;
    /**
     * User from the latest onUserLoginRequest.
     */
    volatile DmUserHandle loginRequest;

    /**
     * Configuration is set before the proxy instance is fetched, then the profile and callback are
     * registered; fails with IllegalStateException if isReady is still false after 10 s.
     */
    SdkDevice(String deviceId, String name) throws Exception {
        DmApiConfig.setContext(RuntimeEnvironment.getApplication());
        DmApiConfig.setDeviceId(deviceId);
        DmApiConfig.setMac("020000000001");
        proxy = DmZapyaApiProxy.getInstance();
        proxy.setProfile(new DmBaseProfile(name), null);
        proxy.registerCallback(this);
        // Pumping the main looper while waiting lets work the SDK posts there run, so readiness
        // can be reached.
        if (!waitFor(DmZapyaApiProxy::isReady, 10000)) {
            throw new IllegalStateException("SDK not READY");
        }
    }

    /** Idles the main looper and advances the fake clock with real time until the condition holds or ms pass. */
    public static boolean waitFor(Check condition, long ms) throws Exception {
        // The deadline is wall-clock; the condition is checked first, so one that already holds
        // returns true without sleeping or idling.
        long end = System.currentTimeMillis() + ms;
        while (!condition.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round sleeps 20 ms of real time and then advances the fake clock by 20 ms, so
            // fake time roughly tracks real time: waitFor(() -> false, 1000) lets about 1 s pass
            // on both.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /**
     * Matches a whole recorded line exactly, e.g. await("startGroupDone 1 0", 10000) is not
     * satisfied by "startGroupDone 1 5".
     */
    boolean await(String event, long ms) throws Exception {
        return waitFor(() -> events.contains(event), ms);
    }

    /** The port of this device's group server: 31637 unless it had to fall back to another. */
    public static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int groupPort() {
        // 0 from AppConfig is read as unset: 0 gives 31637 and 45678 gives 45678.
        return AppConfig.getServerPort() == 0 ? 31637 : AppConfig.getServerPort();
    }

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The station link the SDK sees: IP, joined SSID/BSSID and supplicant state. */
    public static void setLink(String ip, String ssid, String bssid, SupplicantState state) throws Exception {
        // Builds a fresh WifiInfo and installs it as the shadow WifiManager's connection info; no
        // broadcast is sent, so setWifiActive is what tells the SDK.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        // Android reports SSIDs wrapped in double quotes, so "HomeNet" is stored as "\"HomeNet\"".
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** Wi-Fi becomes the active network (the UDP transport opens its socket on that broadcast). */
    public static void setWifiActive() {
        // Takes the context from AppConfig, so it is called after an SdkDevice has been
        // constructed, as the tests do.
        Context context = AppConfig.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available Wi-Fi network with subtype 0 becomes the active network before
        // the broadcast goes out, so a receiver that queries connectivity finds Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void record(String event) {
        events.add(event);
    }

    @Override
    public void startGroupDone(int isSuccess, int extra) {
        // Each line is the callback name followed by its arguments, space-separated; e.g.
        // startGroupDone(1, 0) records "startGroupDone 1 0".
        record("startGroupDone " + isSuccess + " " + extra);
    }

    @Override
    public void stopGroupDone(int isSuccess, int extra) {
        record("stopGroupDone " + isSuccess + " " + extra);
    }

    @Override
    public void joinGroupDone(int isSuccess, int extra) {
        record("joinGroupDone " + isSuccess + " " + extra);
    }

    @Override
    public void leaveGroupDone(int isSuccess, int extra) {
        record("leaveGroupDone " + isSuccess + " " + extra);
    }

    @Override
    public void updateNetworkInfo(List<DmNetworkInfo> list) {
        // A null list is stored as empty, keeping the field non-null.
        networks = list == null ? new ArrayList<DmNetworkInfo>() : list;
    }

    @Override
    public void userUpdate(DmUserHandle user, int operationType) {
        record("userUpdate " + user.getIpAddr() + " " + operationType);
    }

    @Override
    public void onUpdateWlanUserList(List<DmWlanUser> list) {
        // Same null-to-empty rule; tests stream over and index this list.
        wlanUsers = list == null ? new ArrayList<DmWlanUser>() : list;
    }

    @Override
    public void onInvite(DmWlanUser wlanUser, String param) {
        // Stored before the line is recorded, so once await has seen the onInvite line, invitedBy
        // is already set.
        invitedBy = wlanUser;
        record("onInvite " + wlanUser.ip + " " + param);
    }

    @Override
    public void onInviteResponse(int isGranted, int reason, DmWlanUser wlanUser) {
        record("onInviteResponse " + isGranted + " " + reason + " " + wlanUser.ip);
    }

    @Override
    public void onDmMessageReceived(String message, String sourceAddress) {
        record("onDmMessageReceived " + sourceAddress + " " + message);
    }

    @Override
    public void onFspMessaged(String message) {
        record("onFspMessaged " + message);
    }

    @Override
    public void onUserLoginRequest(DmUserHandle user, boolean isExceed, boolean autoAcceptedByService) {
        // Stored before recording, as in onInvite; a subclass that calls super first has both set
        // when it answers.
        loginRequest = user;
        record("onUserLoginRequest " + user.getIpAddr() + " " + isExceed + " " + autoAcceptedByService);
    }

    @Override
    public void onLoginDone(boolean isSucess, int reason) {
        // e.g. "onLoginDone true 0" after a granted login.
        record("onLoginDone " + isSucess + " " + reason);
    }
}
