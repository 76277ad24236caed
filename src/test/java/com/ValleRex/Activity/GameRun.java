package com.ValleRex.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.brivanix.api.DmLinkCallbackAbastract;
import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.sdk.config.AppConfig;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The game as Robolectric launches it, for the tests of its LAN multiplayer: the launch, waits that idle the main
 * looper and advance the clock as time passes, what the game heard, and the Wi-Fi the SDK sees.
 */
final class GameRun {
    /** The JavaCallC lines the native stand-in printed ("JavaCallC.JoinDoneCallback") and the SDK's group callbacks ("joinGroupDone 1 0"). */
    static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    interface Check {
        boolean ok() throws Exception;
    }

    private GameRun() {
    }

    /** Launches GameActivity (standalone: no "argument") and waits until the SDK it starts is READY. */
    static ValleRexCenter launch() throws Exception {
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("JavaCallC.")) {
                    heard.add(line);
                }
                super.println(line);
            }
        });
        Robolectric.buildActivity(GameActivity.class).setup();
        DmZapyaApiProxy.getInstance().registerCallback(new DmLinkCallbackAbastract() {
            @Override
            public void startGroupDone(int isSuccess, int reason) {
                heard.add("startGroupDone " + isSuccess + " " + reason);
            }

            @Override
            public void stopGroupDone(int isSuccess, int reason) {
                heard.add("stopGroupDone " + isSuccess + " " + reason);
            }

            @Override
            public void joinGroupDone(int isSuccess, int reason) {
                heard.add("joinGroupDone " + isSuccess + " " + reason);
            }

            @Override
            public void leaveGroupDone(int isSuccess, int reason) {
                heard.add("leaveGroupDone " + isSuccess + " " + reason);
            }

            @Override
            public void onLoginDone(boolean success, int reason) {
                heard.add("loginDone " + success);
            }
        });
        if (!waitFor(DmZapyaApiProxy::isReady, 10000)) {
            throw new AssertionError("the SDK did not reach READY");
        }
        return GameActivity.getGameCenter();
    }

    /** Idles the main looper and advances the clock in 20 ms steps until the check holds or ms (real time) pass. */
    static boolean waitFor(Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    static boolean hears(String line, long ms) throws Exception {
        return waitFor(() -> heard.contains(line), ms);
    }

    static int count(String line) {
        synchronized (heard) {
            return Collections.frequency(heard, line);
        }
    }

    static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The port of this device's group server: 31637 unless it had to fall back to another (AppConfig.getServerPort()). */
    static int groupPort() {
        return AppConfig.getServerPort() == 0 ? 31637 : AppConfig.getServerPort();
    }

    static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** The station link the SDK sees: IP, joined SSID/BSSID and supplicant state. */
    static void setLink(String ip, String ssid, String bssid, SupplicantState state) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    static ScanResult hotspot(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        return result;
    }
}
