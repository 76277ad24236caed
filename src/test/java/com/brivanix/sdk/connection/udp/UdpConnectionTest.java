/*
 * Starts and stops a UdpConnection twice and reads the shadow WifiManager's count of active locks
 * after each step.
 */
package com.brivanix.sdk.connection.udp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The UDP transport holds the Wi-Fi multicast lock from each start() until its stop(). */
@RunWith(RobolectricTestRunner.class)
public class UdpConnectionTest {
    @Test
    public void eachStartTakesTheMulticastLockAndStopReleasesIt() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        UdpConnection udp = new UdpConnection(context);
        // Two runs check that a start after a stop takes the lock again, to a count of 1, and that
        // no lock remains held after either stop, a count of 0.
        for (int run = 0; run < 2; run++) {
            udp.start();
            assertEquals(1, shadowOf(wifi).getActiveLockCount());
            udp.stop();
            assertEquals(0, shadowOf(wifi).getActiveLockCount());
        }
    }
}
