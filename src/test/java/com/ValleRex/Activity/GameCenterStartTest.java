/*
 * Robolectric tests of the game's start and of SDK helpers that work before any group exists. The
 * first test fakes the telephony device id and the Wi-Fi MAC, launches the game through GameRun,
 * then checks the identity and nickname the SDK built from them and that its HTTP port is
 * listening. The second checks the nickname length limit and that the soft AP switches station
 * Wi-Fi off and back on.
 */
package com.ValleRex.Activity;

import static com.ValleRex.Activity.GameRun.launch;
import static com.brivanix.api.SdkDevice.listening;
import static com.brivanix.api.SdkDevice.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.brivanix.api.DmHotspotUtil;
import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.sdk.common.wifi.WifiUtils;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.user.client.DmUserHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Issue 4, job 1 (start) and the SDK helpers that need no group (job 7). */
@RunWith(RobolectricTestRunner.class)
public class GameCenterStartTest {

    @Test
    public void startGivesTheSdkTheDeviceAndTheGameNicknameAndReachesReady() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device id and MAC set here feed the expected host address: "imei-a1" and
        // "aa:bb:cc:00:11:22" become "IMEI-A1AABBCC001122", the id upper-cased followed by the MAC
        // upper-cased without colons.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-a1");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:00:11:22");
        shadowOf(wifi()).setConnectionInfo(info);

        launch();

        assertEquals("IMEI-A1AABBCC001122", AppConfig.getHostAddress());
        assertEquals("AABBCC001122", AppConfig.getDeviceMac());
        DmUserHandle me = DmZapyaApiProxy.getInstance().getLocalUser();
        assertEquals("*#FFB# " + Build.MODEL, me.getUserProfile().getDisplayName());
        assertEquals("IMEI-A1AABBCC001122", me.getImei());
        assertTrue(listening(DmZapyaApiProxy.getHttpPort()));
    }

    @Test
    public void nicknamesMustFitTheSsidAndTheSoftApSwitchesOnAndOff() {
        // The two nicknames differ by one trailing character, 18 against 19, so together they pin
        // the accepted length at exactly 18 characters.
        assertTrue(DmZapyaApiProxy.checkNickNameLength("*#FFB# robolectric"));
        assertFalse(DmZapyaApiProxy.checkNickNameLength("*#FFB# robolectric1"));

        Context app = RuntimeEnvironment.getApplication();
        // Enabling the soft AP switches station Wi-Fi off, and disableAp with true switches it
        // back on, as the assertions after each call check.
        DmHotspotUtil.enableWifiAp(app, "I0000 - *#FFB# robolectric", "");
        assertTrue(WifiUtils.isWifiApEnabled(app));
        assertFalse(wifi().isWifiEnabled());
        DmHotspotUtil.disableAp(app, true);
        assertFalse(WifiUtils.isWifiApEnabled(app));
        assertTrue(wifi().isWifiEnabled());
    }
}
