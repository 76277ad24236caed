package com.ValleRex.Activity;

import static com.brivanix.api.SdkDevice.waitFor;

import android.net.wifi.ScanResult;

import com.brivanix.api.DmLinkCallbackAbastract;
import com.brivanix.api.DmZapyaApiProxy;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The game as Robolectric launches it, for the tests of its LAN multiplayer: the launch, what the game heard, and
 * the scanned hotspots.
 */
final class GameRun {
    /** The JavaCallC lines the native stand-in printed ("JavaCallC.JoinDoneCallback") and the SDK's group callbacks ("joinGroupDone 1 0"). */
    static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private GameRun() {
    }

    /** Launches GameActivity (standalone: no "argument") and waits until the SDK it starts is READY. */
    static ValleRexCenter launch() throws Exception {
        // Wraps the current System.out so that a println of a line starting with "JavaCallC." is
        // also recorded, while the line is still printed. Only println(String) is overridden, so
        // other print calls are not recorded.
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
        // Registered after the activity's setup, so this callback records no group event from
        // before this point. Each event is stored as its name plus its arguments, e.g.
        // "joinGroupDone 1 0".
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
        // A timeout of 10 s fails the test with an AssertionError instead of handing back a center
        // from an SDK that is not READY.
        if (!waitFor(DmZapyaApiProxy::isReady, 10000)) {
            throw new AssertionError("the SDK did not reach READY");
        }
        return GameActivity.getGameCenter();
    }

    static boolean hears(String line, long ms) throws Exception {
        return waitFor(() -> heard.contains(line), ms);
    }

    static int count(String line) {
        // Collections.frequency iterates the list, and a synchronized list must be locked by hand
        // while it is iterated, because the hook and the callbacks may add to it at the same time.
        synchronized (heard) {
            return Collections.frequency(heard, line);
        }
    }

    static ScanResult hotspot(String ssid, String bssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        // A capabilities string of just "[ESS]" names no security scheme, so the hotspot reads as
        // an open network.
        result.capabilities = "[ESS]";
        return result;
    }
}
