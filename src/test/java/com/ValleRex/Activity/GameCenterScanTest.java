/*
 * Feeds successive Wi-Fi scan results to a scan started by the game center and checks the list
 * lines logged for the native side. Only game hotspots may be listed, in scan order, the list must
 * be refreshed after each change, and nothing more may come once the scan is stopped.
 */
package com.ValleRex.Activity;

import static com.ValleRex.Activity.GameRun.heard;
import static com.ValleRex.Activity.GameRun.hears;
import static com.ValleRex.Activity.GameRun.hotspot;
import static com.ValleRex.Activity.GameRun.launch;
import static com.brivanix.api.SdkDevice.wifi;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivanix.api.DmZapyaApiProxy;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4, job 4: the hotspot scan lists only the game's hotspots to the native side, at its interval, until stopped. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterScanTest {

    private static final String LIST = "JavaCallC.UpdateHotspotListCallback: ";

    @Test
    public void scanListsOnlyTheGamesHotspotsUntilStopped() throws Exception {
        ValleRexCenter center = launch();
        String gameA = DmZapyaApiProxy.generateWifiHostSsid("*#FFB# A", true);
        String gameB = DmZapyaApiProxy.generateWifiHostSsid("*#FFB# B", true);
        String otherGroup = DmZapyaApiProxy.generateWifiHostSsid("Zapya phone", true);
        // Of another group's hotspot, a plain network and game A, only A may be listed.
        shadowOf(wifi()).setScanResults(Arrays.asList(hotspot(otherGroup, "02:00:00:00:00:01"),
                hotspot("HomeWifi", "02:00:00:00:00:02"), hotspot(gameA, "02:00:00:00:00:03")));

        center.startScanHotspots();
        assertTrue(hears(LIST + "1 hotspots", 5000));
        assertTrue(heard.contains(LIST + "index 0 name *#FFB# A"));

        // Each change is preceded by a clear, so the next assertions see only lines from later
        // scans.
        heard.clear();
        // B comes first in the results and becomes index 0, so the list is not sorted by name.
        shadowOf(wifi()).setScanResults(Arrays.asList(hotspot(gameB, "02:00:00:00:00:04"),
                hotspot(otherGroup, "02:00:00:00:00:01"), hotspot(gameA, "02:00:00:00:00:03")));
        assertTrue(hears(LIST + "2 hotspots", 4000)); // within 4 s: the 2 s interval, not the SDK's default 10 s
        assertTrue(heard.contains(LIST + "index 0 name *#FFB# B"));
        assertTrue(heard.contains(LIST + "index 1 name *#FFB# A"));

        heard.clear();
        shadowOf(wifi()).setScanResults(Arrays.asList(hotspot("HomeWifi", "02:00:00:00:00:02")));
        assertTrue(hears(LIST + "0 hotspots", 4000)); // the game's hotspots are gone

        center.stopScanHotspots();
        // Lines logged within 200 ms of stopping are dropped by the clear below.
        Thread.sleep(200);
        heard.clear();
        shadowOf(wifi()).setScanResults(Arrays.asList(hotspot(gameB, "02:00:00:00:00:04")));
        // Advancing the main looper 12 s covers both scan intervals, and passing heard as the
        // message shows any stray line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(heard.toString(), heard.isEmpty());
    }
}
