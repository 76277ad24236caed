package com.brivanix.sdk.common.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivanix.api.DmApiConfig;
import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.connection.network.DmNetworkInfo;
import com.brivanix.sdk.core.ApiPreferences;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/** The host's hotspot SSID (DmZapyaApiProxy.generateWifiHostSsid) read back by a joiner's scan (DmNetworkInfo). */
@RunWith(RobolectricTestRunner.class)
public class SsidCodecTest {

    @Test
    public void hotspotSsidGivesBackNicknameSubnetAndPort() {
        Context context = RuntimeEnvironment.getApplication();
        DmApiConfig.setContext(context);
        // The MAC is set before any SSID is generated.
        DmApiConfig.setMac("5C0A5B3C2D1E");
        String nick = "*#FFB# SM-G900F";
        // over the budget in ASCII, and in multi-byte characters (3 bytes each)
        String[] longNicks = { "*#FFB# SAMSUNG-SM-G900AZ", "*#FFB# \u5f20\u4e09\u7684\u4e09\u661f\u624b\u673a" };
        for (String hotspotIp : new String[] { "", "192.168.43.1" }) {
            new ApiPreferences(context).setHostIp(hotspotIp);
            for (int port : new int[] { 0, 45678 }) {
                // Port 0 reads back as 0, not as a default.
                AppConfig.setServerPort(port);
                for (boolean clear : new boolean[] { true, false }) {
                    DmNetworkInfo info = scan(DmZapyaApiProxy.generateWifiHostSsid(nick, clear));
                    // The network name is the assertion message, so a failure shows the SSID that
                    // was parsed.
                    assertEquals(info.getNetworkName(), nick, info.getDisplayName());
                    assertEquals(info.getNetworkName(), port, info.getPort());
                    assertEquals(info.getNetworkName(), hotspotIp.isEmpty() ? "" : "43", info.getSubnet());

                    // a nickname over the SSID budget is cut, but the game still knows the hotspot by its "*#FFB#" prefix
                    for (String longNick : longNicks) {
                        String cut = scan(DmZapyaApiProxy.generateWifiHostSsid(longNick, clear)).getDisplayName();
                        // The cut name must be a prefix of the long nickname, so it is shortened
                        // but not otherwise changed, and it keeps "*#FFB# ".
                        assertTrue(cut, cut.startsWith("*#FFB# ") && longNick.startsWith(cut));
                    }
                }
            }
        }
    }

    private static DmNetworkInfo scan(String ssid) {
        // 32 UTF-8 bytes is the 802.11 SSID limit; the CJK nickname is already 28 bytes (a 7-byte
        // prefix plus 7 characters at 3 bytes each) before any encoding is added.
        assertTrue(ssid, ssid.getBytes(StandardCharsets.UTF_8).length <= 32);
        assertTrue(ssid, SsidCodec.isEncodedSsid(ssid));
        return new DmNetworkInfo(ShadowScanResult.newInstance(ssid, "5c:0a:5b:3c:2d:1e", "[ESS]", -40, 2437));
    }
}
