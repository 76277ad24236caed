/*
 * Saves the device's Wi-Fi and soft AP state and later brings it back, so the SDK can change the
 * radio while it runs. captureState records whether Wi-Fi is on, the current network and, by
 * reflection, the soft AP configuration. restoreState turns the soft AP off, puts Wi-Fi back in
 * its earlier on/off state, writes the AP configuration back and reconnects to a saved network.
 * enableWifi and disableWifi set the radio with bounded polling, and they stop early while a
 * restore is running. setEnabledAndCapture and setTargetNetwork update the targets that a later
 * restore uses.
 */
package com.brivanix.sdk.connection.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.common.wifi.WifiApUtils;
import com.brivanix.sdk.common.wifi.WifiUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class WifiApManager {
    private Context context = null;

    private WifiManager wifiManager;

    /**
     * Set only by captureState and used by restoreState when AppConfig asks for the initial Wi-Fi
     * state to be restored.
     */
    private WifiConfiguration savedConfig;
    /**
     * The latest network snapshot; setEnabledAndCapture can replace it after capture, which makes
     * it differ from savedConfig.
     */
    private WifiConfiguration connectedConfig;

    private boolean initialWifiEnabled = true;
    private boolean wifiEnabled = true;
    private WifiConfiguration apConfig = null;
    /**
     * Set during restoreState so that the polling loops in enableWifi and disableWifi stop early
     * instead of working against the restore.
     */
    private boolean restoring = false;
    private String ssid;
    private String bssid;

    public WifiApManager() {
        context = AppConfig.getContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private static synchronized void prepareContext(Context currContext) {
    }

    public static synchronized void applyContext(Context currContext, boolean useWifiThread) {
    }

    /**
     * Wi-Fi 연결 상태 정보 반환
     *
     * @return
     */
    private WifiInfo getConnectionInfo() {
        WifiInfo wifiInfo = null;
        try {
            // Wi-Fi 연결 상태 정보 반환
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception ex) {
            // ignore
        }

        return wifiInfo;
    }

    /**
     * 현재 AP 상태 저장
     */
    public void captureState() {
        // Wi-Fi 활성화 여부 - 디폴트 true
        wifiEnabled = WifiUtils.isWifiEnabled(context);
        // Saved apart from wifiEnabled because setEnabledAndCapture changes wifiEnabled later,
        // while this keeps the value from capture time.
        initialWifiEnabled = wifiEnabled;

        if (wifiEnabled) {
            // Wi-Fi 연결 상태 정보 반환
            WifiInfo wifiInfo = getConnectionInfo();
            if (wifiInfo != null) {
                //현재 연결된 Config 구하기
                connectedConfig = new WifiConfiguration();
                connectedConfig.BSSID = wifiInfo.getBSSID();
                connectedConfig.SSID = wifiInfo.getSSID();
                connectedConfig.networkId = wifiInfo.getNetworkId();

                if (connectedConfig.SSID != null && !connectedConfig.SSID.startsWith("\"")) {
                    // Wraps the SSID in quotes so it compares equal to the quoted SSIDs in the
                    // configured-network list, e.g. MyNet becomes "MyNet" with the quote
                    // characters.
                    connectedConfig.SSID = "\"" + connectedConfig.SSID + "\"";
                }
                // After capture savedConfig and connectedConfig refer to the same object.
                savedConfig = connectedConfig;
            }
        }

        // 소프트 AP Config 구하기
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            Object object = method.invoke(wifiManager);
            // If reflection fails or returns something else, apConfig keeps its earlier value and
            // restoreState skips writing the AP configuration back.
            if (object != null && object instanceof WifiConfiguration) {
                WifiConfiguration currWifiApConfig = (WifiConfiguration) object;
                apConfig = WifiApUtils.copyApConfiguration(wifiManager, currWifiApConfig);
            }
        } catch (Exception e) {
            // ignore
        }

        prepareContext(context);
    }

    private void setWifiState(boolean enabled) {
        int wifiState = wifiManager.getWifiState();

        // Calls setWifiEnabled only when the radio is not already at the requested state or moving
        // toward it, so the polling loops do not issue the request again during a transition.
        if ((!enabled && (wifiState != WifiManager.WIFI_STATE_DISABLING && wifiState != WifiManager.WIFI_STATE_DISABLED))
                || (enabled && (wifiState != WifiManager.WIFI_STATE_ENABLING && wifiState != WifiManager.WIFI_STATE_ENABLED)))
            wifiManager.setWifiEnabled(enabled);
    }

    public void restoreState() {
        restoring = true;

        boolean enabledWifi = false;

        // Chooses between the on/off state from capture time and the most recent one set through
        // setEnabledAndCapture.
        if (AppConfig.isRestoreInitialWifi()) {
            enabledWifi = initialWifiEnabled;
        } else {
            enabledWifi = wifiEnabled;
        }

        // 소프트 AP 꺼지기
        if (WifiUtils.isWifiApEnabled(context)) {
            WifiApUtils.setWifiApEnabled(wifiManager, false, null);
        }

        applyContext(context, true);

        // Check current state
        int retry = 10;
        // Tries up to 10 times with 100 ms pauses, about one second, and then continues even if
        // the radio has not reached the target.
        while (WifiUtils.isWifiEnabled(context) != enabledWifi && retry > 0) {
            // Set wifi state to previous mode
            setWifiState(enabledWifi);
            retry--;
            // Wait 100 ms
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }

        if (apConfig != null) {
            try {
                // The AP configuration is written back only when it has an SSID.
                if (apConfig.SSID != null) {
                    Method method = wifiManager.getClass().getDeclaredMethod("setWifiApConfiguration", WifiConfiguration.class);
                    method.invoke(wifiManager, apConfig);
                }
            } catch (Exception e) {

            }
        }

        // The reconnect target follows the same choice as the on/off state above: the capture
        // snapshot or the latest one.
        if (enabledWifi) {
            if (AppConfig.isRestoreInitialWifi()) {
                reconnectSavedNetwork(savedConfig);
            } else {
                reconnectSavedNetwork(connectedConfig);
            }
        }
        // Uses the values from setTargetNetwork, which are null if it was never called.
        WifiApUtils.restoreNetwork(wifiManager, ssid, bssid);
        restoring = false;
    }

    public void disableWifi() {
        applyContext(context, true);

        if (WifiUtils.isWifiApEnabled(context)) {
            WifiApUtils.setWifiApEnabled(wifiManager, false, null);
        }

        // Check wlan state
        int retry = 10;
        // Stops after 10 tries, once Wi-Fi is off, or as soon as a restore starts on another
        // thread.
        while (WifiUtils.isWifiEnabled(context) && !restoring && retry > 0) {
            setWifiState(false);
            retry--;
            // Wait 100 ms
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }

    }

    /**
     * Wi-Fi 활성화
     */
    public void enableWifi() {
        applyContext(context, true);

        if (WifiUtils.isWifiApEnabled(context)) {
            WifiApUtils.setWifiApEnabled(wifiManager, false, null);
        }

        // 연결 설정 변경 요청
        int retry = 10;
        while (!WifiUtils.isWifiEnabled(context) && !restoring && retry > 0) {
            setWifiState(true);
            retry--;
            // Wait 100 ms
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }

        // Runs even if the loop ran out before Wi-Fi came on.
        reconnectSavedNetwork(connectedConfig);
    }

    /**
     * Updates only wifiEnabled and connectedConfig. initialWifiEnabled and savedConfig keep their
     * capture-time values, and if Wi-Fi info is unavailable the old connectedConfig stays.
     */
    public void setEnabledAndCapture(boolean en) {
        wifiEnabled = en;

        if (wifiEnabled) {
            WifiInfo wifiInfo = getConnectionInfo();

            if (wifiInfo != null) {
                connectedConfig = new WifiConfiguration();
                connectedConfig.BSSID = wifiInfo.getBSSID();
                connectedConfig.SSID = wifiInfo.getSSID();
                connectedConfig.networkId = wifiInfo.getNetworkId();

                if (connectedConfig.SSID != null && !connectedConfig.SSID.startsWith("\"")) {
                    connectedConfig.SSID = "\"" + connectedConfig.SSID + "\"";
                }
            }
        }
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    /**
     * 다시 원래 연결된 Wi-Fi에 연결
     *
     * @param previousConfig
     */
    private void reconnectSavedNetwork(WifiConfiguration previousConfig) {
        //사용자 설정(디바이스에 저장된 SSID, BSSID, 연결 네트워크 ID, Wep 키 등을 포함하는) 정보 반환
        List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();

        // A null list means the platform returned no configured networks, and nothing is changed.
        if (configList != null) {
            WifiConfiguration targetWifiConfiguration = null;

            // With no earlier config the network with the highest priority wins. On a tie the
            // first in list order stays, e.g. priorities 3, 7, 7 choose the first 7.
            if (previousConfig == null) {
                //priority 값이 가장 큰 것 선택
                for (WifiConfiguration configuration : configList) {
                    if (targetWifiConfiguration == null) {
                        targetWifiConfiguration = configuration;
                    } else if (configuration.priority > targetWifiConfiguration.priority) {
                        targetWifiConfiguration = configuration;
                    }
                }
            } else {
                // NetworkId와 Wifi Config 매칭
                for (WifiConfiguration configuration : configList) {
                    // Matching is tried in order: network id first, then SSID or BSSID, then
                    // highest priority.
                    if (configuration.networkId == previousConfig.networkId) {
                        targetWifiConfiguration = configuration;
                        break;
                    }
                }
                // SSID와 BSSID가 이전에 설정한 Wifi Config와 동일한 것 선택
                if (targetWifiConfiguration == null) {
                    for (WifiConfiguration configuration : configList) {
                        // A config matches if either its SSID or its BSSID equals the earlier one,
                        // and the first match in list order wins.
                        if (configuration.SSID != null && configuration.SSID.equals(previousConfig.SSID)) {
                            targetWifiConfiguration = configuration;
                            break;
                        } else if (configuration.BSSID != null && configuration.BSSID.equals(previousConfig.BSSID)) {
                            targetWifiConfiguration = configuration;
                            break;
                        }
                    }
                }
                // 그래도 없다면?
                if (targetWifiConfiguration == null) {
                    //priority 값이 가장 큰 것 선택
                    for (WifiConfiguration configuration : configList) {
                        if (targetWifiConfiguration == null) {
                            targetWifiConfiguration = configuration;
                        } else if (configuration.priority > targetWifiConfiguration.priority) {
                            targetWifiConfiguration = configuration;
                        }
                    }
                }
            }

            // A network that is already current is left alone, so no reconnect is started.
            if (targetWifiConfiguration != null) {
                // 현재 연결된 네트워크가 아니라면
                if (targetWifiConfiguration.status != WifiConfiguration.Status.CURRENT) {
                    // 해당 네트워크 ID로 연결 활성화
                    wifiManager.enableNetwork(targetWifiConfiguration.networkId, true);
                    // 연결 다시 설정
                    wifiManager.reconnect();
                }
            }

            // Wait to enable network
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }

            // Enable all configured networks.
            for (WifiConfiguration configuration : configList) {
                // Enabling the target with the disable-others flag disables all other networks, so
                // this loop enables every configured network again after the short wait.
                wifiManager.enableNetwork(configuration.networkId, false);
            }

            // saveConfiguration 호출
            wifiManager.saveConfiguration();
        }
    }

    public void setTargetNetwork(String ssid, String bssid) {
        // ssid must not be null. It is quoted in the same way as captured SSIDs, while bssid is
        // stored as given.
        if (!ssid.startsWith("\"")) {
            ssid = "\"" + ssid + "\"";
        }
        this.ssid = ssid;
        this.bssid = bssid;
    }

}
