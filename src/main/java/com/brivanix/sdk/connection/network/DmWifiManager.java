/*
 * Runs device-to-device group networking over Wi-Fi. A device either hosts a group by turning on a
 * soft AP whose SSID SsidCodec builds, or joins one by connecting to a scanned AP whose SSID is
 * encoded; sub-state 2 instead works from a known WLAN host with no hotspot. Public calls such as
 * startGroup, joinGroup and leaveGroup are turned into numbered events for ConnectionStateMachine,
 * which calls back the onEnterState/onExitState handlers here. Long waits for the AP, the
 * connection and DHCP run on a small thread pool through postTask, and each ends by sending a
 * success or failure event back to the machine. Results reach GroupConnectionManager through its
 * notify methods, while a persisted start-failure count and the saved static-IP system setting
 * carry state between attempts.
 */
package com.brivanix.sdk.connection.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;

import com.brivanix.api.DmApiReasons;
import com.brivanix.sdk.common.connection.ConnectionManager;
import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.common.util.AddressUtils;
import com.brivanix.sdk.common.wifi.SsidCodec;
import com.brivanix.sdk.common.wifi.TetherIpHelper;
import com.brivanix.sdk.common.wifi.WifiApUtils;
import com.brivanix.sdk.common.wifi.WifiUtils;
import com.brivanix.sdk.connection.group.GroupConnectionManager;
import com.brivanix.sdk.core.ApiPreferences;
import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.core.AppTrace;
import com.brivanix.sdk.user.client.DmUserHandle;
import com.brivanix.sdk.user.client.DmUserHandleManager;
import com.brivanix.sdk.user.client.DmWlanUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DmWifiManager {

    /**
     * Public handle to the system Wi-Fi service; null until initialize() runs.
     */
    public WifiManager wifiManager = null;
    private WifiApManager wifiApManager = null;
    private DmUserHandleManager userHandleManager = null;

    public BroadcastReceiver wifiEventReceiver = null;
    private IntentFilter intentFilter = null;
    private ConnectionStateMachine stateMachine = null;
    private ServerManager serverManager = null;
    private HostModeMonitor hostModeMonitor = null;
    private DhcpController dhcpController = null;
    private HeartBeatMonitor notifier = null;
    private ApiPreferences preferences = null;

    private Context context = null;
    /**
     * Either null or the scanResults list itself, never a separate copy; joinGroup and
     * onEnterStateJoining read it.
     */
    private List<ScanResult> matchedResults = null;
    /**
     * Checked by onScanResult; set false while a join is in progress and true again in ready and
     * joined-exiting handling.
     */
    private boolean scanAccepted = true;
    private boolean scanReceived = false;
    /**
     * Reused buffer, cleared and refilled on each accepted scan.
     */
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();
    /**
     * Members reported to the listener: only the local user once started or joined, emptied on
     * entering ready.
     */
    private List<DmUserHandle> members = null;
    private GroupConnectionManager eventListener;

    private final int wifiDisableRetryMax;
    private final int joinMaxCount;
    private final int startSleepMs;
    private final int joinSleepMs;

    private ExecutorService executor;
    /**
     * Static and shared, so thread numbers keep rising across all DmWifiManager instances; e.g. a
     * second instance's first pool thread may be named DmWifiPoolThread-3.
     */
    public static final PoolThreadFactory threadFactory = new PoolThreadFactory();

    private Time time = null;
    private DmConnectionInfo connectionInfo = null;

    /**
     * Value of the wifi_use_static_ip system setting before the last join, or -1 when it was
     * absent or no join has happened yet.
     */
    private int savedStaticIpSetting = -1;

    /**
     * serverManager.initialize() runs before initialize(), which starts the thread that sends the
     * first event. The pool has two core threads and an unbounded queue, so ThreadPoolExecutor
     * never grows it past two threads; extra tasks wait in the queue.
     */
    public DmWifiManager(GroupConnectionManager service, ConnectionManager conManager) {
        wifiDisableRetryMax = 50;
        joinMaxCount = 30;
        startSleepMs = 500;
        joinSleepMs = 1000;
        lastHostOctet = 0;
        this.eventListener = service;
        wifiApManager = new WifiApManager();
        serverManager = new ServerManager(service, conManager);
        userHandleManager = conManager.userHandleManager;
        context = AppConfig.getContext();
        executor =
                new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
        serverManager.initialize();
        initialize();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Rebuilds the helpers only when there is no state machine yet or it is in state 0; in any
     * other state the call does nothing. The broadcast receiver is created and registered once per
     * object. A background thread then prepares the network and sends event 11 if Wi-Fi is already
     * on or auto-enable is set; otherwise the machine is left where it is.
     */
    public void initialize() {
        if (stateMachine == null || stateMachine.getState() == 0) {
            hostModeMonitor = new HostModeMonitor(this);
            notifier = new HeartBeatMonitor(this);
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            stateMachine = new ConnectionStateMachine(this);
            dhcpController = new DhcpController(this);
            members = new ArrayList<DmUserHandle>();
            time = new Time();
            time.setToNow();
            connectionInfo = new DmConnectionInfo();
            preferences = new ApiPreferences(context);
            // The receiver guard stops a second registration when initialize() runs again from
            // state 0.
            if (wifiEventReceiver == null) {
                wifiEventReceiver = new DmWifiEventReceiver(this);
                {
                    intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                    intentFilter.addAction("android.intent.action.SCREEN_ON");
                    context.registerReceiver(wifiEventReceiver, intentFilter);
                }
            }

            // Runs off the caller's thread so building the interface table and capturing AP state
            // do not block construction.
            new Thread() {
                public void run() {
                    prepareNetwork();
                    if (isWifiEnabled()) {
                        if (AppConfig.DEBUG) {
                            DmLogger.debug("DmWifiManager",
                                    "attemptInitialize()WiFi already enabled.  Initialize and enable WiFi state");
                        }
                        requestWifiEnable();
                    } else {
                        if (AppConfig.isAutoEnableWifi()) {
                            if (AppConfig.DEBUG) {
                                DmLogger.debug("DmWifiManager",
                                        "attemptInitialize()WiFi NOT enabled.  Auto-enabling WiFi");
                            }
                            requestWifiEnable();
                        } else if (AppConfig.DEBUG) {
                            DmLogger.debug("DmWifiManager",
                                    "attemptInitialize()WiFi NOT enabled.  Stay in INIT state");
                        }
                    }
                }
            }.start();
        }
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns false without any request while the AP is enabling. Otherwise the system setter is
     * called only when the requested direction differs from where the radio is or is heading.
     */
    public boolean setWifiEnabled(boolean enabled) {
        // The AP state is compared with the value WifiUtils derives from 2, which the log calls
        // enabling.
        if (WifiUtils.getWifiApState(wifiManager) == WifiUtils.adjustApStateValue(2)) {
            DmLogger.warn("Donald", "setWifiEnabled:" + enabled + " when ap is enabling, return");
            return false;
        }
        int wifiState = wifiManager.getWifiState();
        // e.g. enabled=false while DISABLING, or enabled=true while ENABLING, returns true at once
        // without a new request.
        if (!enabled && (wifiState != WifiManager.WIFI_STATE_DISABLING && wifiState != WifiManager.WIFI_STATE_DISABLED)) {
            return wifiManager.setWifiEnabled(enabled);
        }
        if (enabled && (wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLING)) {
            return wifiManager.setWifiEnabled(enabled);
        }
        return true;
    }

    /**
     * Runs on the start-up thread before event 11 is sent, so the interface table and captured AP
     * state are prepared first.
     */
    private void prepareNetwork() {
        TetherIpHelper.buildWifiInterfaceTable(context);
        wifiApManager.captureState();
    }

    /**
     * Always reports true; it only sends event 11 and does not wait for Wi-Fi to come up.
     */
    public boolean requestWifiEnable() {
        sendEvent(11);
        return true;
    }

    // Attempt enabling WiFi service
    public void enableWifiManager() {
        // If Wi-Fi is off, the soft AP is turned off first, then station Wi-Fi is requested and a
        // scan started; the Wi-Fi status in AppConfig is refreshed in every case.
        String fn = "enableWifiManager()";
        if (!isWifiEnabled()) {
            WifiApUtils.setWifiApEnabled(wifiManager, false, null);
            if (AppConfig.DEBUG) {
                DmLogger.debug("DmWifiManager", fn + "WiFi disabled.  Forcing WiFi to be enabled.");
            }
            setWifiEnabled(true);
            startScan();
        }
        AppConfig.setWifiStatus(WifiUtils.getWifiStatus(context));
    }

    // region session control
    public void resetSession() {
        wifiApManager.enableWifi();
    }

    // Enable or disable session
    public void setSessionEnabled(boolean enabled) {
        wifiApManager.setEnabledAndCapture(enabled);
    }

    // endregion

    public void uninitialize() {
        // resetSession runs first, while the receiver is still registered. unregisterReceiver
        // throws if the receiver is not registered, for example on a second call; that is logged
        // and ignored so the rest of the teardown still runs.
        String fn = "attemptUninitialize()";
        resetSession();

        try {
            context.unregisterReceiver(wifiEventReceiver);
        } catch (Exception e) {
            DmLogger.error("DmWifiManager", fn + e.toString());
        }
        serverManager.shutdown();
        dhcpController.destroy();
        hostModeMonitor.stop();
        notifier.stop();
        // Nulling the executor turns later postTask calls into no-ops instead of posts to a
        // shut-down pool.
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Filters the latest system scan down to APs whose SSID SsidCodec recognizes as encoded and
     * reports them. Results are dropped while scanAccepted is false or in state 5 or 2, the states
     * the hotspot start loop and the join loops run in; every other call ends in
     * notifyScanResults, even when nothing matched.
     */
    public void onScanResult() {
        String fn = "onScanResult()";
        scanReceived = true;

        if (!isScanAccepted()) {
            DmLogger.warn("DmWifiManager", fn + "WiFi scan not accepted => Ignore scan result");
            return;
        }

        // scanReceived is set above even when the result is skipped here.
        if (stateMachine.getState() == 5) {
            DmLogger.debug("DmWifiManager", fn + "SKIP scan result in state=" + stateMachine.getStateName());
            return;
        }

        if (stateMachine.getState() == 2) {
            DmLogger.debug("DmWifiManager", fn + "SKIP scan result in state=" + stateMachine.getStateName());
            return;
        }

        List<ScanResult> results = wifiManager.getScanResults();
        // domainMatched is the scanResults field, so the matches are collected into the shared
        // buffer.
        List<ScanResult> domainMatched = scanResults;
        // Read before the clear below: matchedResults is either null or this very list, so
        // clearing first would make the previous count zero.
        int lastMatchedCount = (matchedResults == null) ? 0 : matchedResults.size();
        domainMatched.clear();
        // An empty or null system list forgets earlier matches; with no earlier matches
        // matchedResults keeps its value, which is then null or the just-cleared list, and both
        // are reported as no networks.
        if (results == null || results.size() <= 0) {
            if (lastMatchedCount > 0) {
                DmLogger.debug("DmWifiManager", fn + "lastMatchedCount=" + lastMatchedCount + ", receive empty list => notify diff");
                matchedResults = null;
            }
        } else {
            for (ScanResult result : results) {
                if (SsidCodec.isEncodedSsid(result.SSID)) {
                    domainMatched.add(result);
                    if (AppConfig.DEBUG) {
                        DmLogger.debug("DmWifiManager", fn + "Found acceptable SSID=" + result.SSID);
                    }
                }
            }

            int matchedCount = domainMatched.size();
            if (matchedCount > 0) {
                // Stores the shared list itself, so the next accepted scan's clear also empties
                // what joinGroup and onEnterStateJoining see until it is refilled.
                matchedResults = domainMatched;
                DmLogger.debug("DmWifiManager", fn + "size=" + results.size() + ", matched size=" + domainMatched.size() + " => notify");
            } else {
                if (lastMatchedCount > 0) {
                    DmLogger.debug("DmWifiManager", fn + "lastMatchedCount=" + lastMatchedCount + ", receive empty matched list => notify diff");
                    matchedResults = null;
                }
            }
        }
        // Sent on every accepted scan, whether or not the match set changed.
        notifyScanResults(matchedResults);
    }

    /**
     * A null or empty argument reaches the listener as null rather than as an empty list;
     * otherwise each non-null ScanResult is wrapped in a DmNetworkInfo.
     */
    public void notifyScanResults(List<ScanResult> newMatchedResults) {
        if (newMatchedResults == null || newMatchedResults.size() == 0) {
            eventListener.notifyNetworkInfo(null);
        } else {
            List<DmNetworkInfo> SendingResults = new ArrayList<DmNetworkInfo>();
            // Iterates a copy, so later changes to the shared scan list do not affect this loop.
            List<ScanResult> tmpNewMatchedResults = new ArrayList<ScanResult>(newMatchedResults);
            for (ScanResult result : tmpNewMatchedResults) {
                if (result != null) {
                    DmNetworkInfo scanResult = new DmNetworkInfo(result);
                    SendingResults.add(scanResult);
                }
            }
            eventListener.notifyNetworkInfo(SendingResults);
        }
    }

    /**
     * Picks the first stored scan result whose BSSID equals the network id or whose SSID equals
     * the network name. It returns false without an event while in state 2, or when no stored
     * result matches, including right after a scan that emptied the list.
     */
    public Boolean joinGroup(DmNetworkInfo networkInfo, String passphrase) {
        if (AppConfig.DEBUG) {
            DmLogger.debug("DmWifiManager", "notifyJoinGroup(ssid=" + networkInfo.getNetworkName() + ",bssid=" + networkInfo.getNetworkId() + ") in state=" + stateMachine.getStateName());
        }
        if (stateMachine.getState() == 2) {
            DmLogger.warn("DmWifiManager", "notifyJoinGroup() ignore since already in state=" + stateMachine.getStateName());
            return false;
        }

        // Let's find a matched result
        ScanResult toConnect = null;
        if (matchedResults != null) {
            for (ScanResult result : matchedResults) {
                if (result.BSSID.equals(networkInfo.getNetworkId()) || result.SSID.equals(networkInfo.getNetworkName())) {
                    toConnect = result;
                    break;
                }
            }
        }
        if (toConnect == null) {
            DmLogger.error("DmWifiManager", "notifyJoinGroup failed: toConnect is null");
            return false;
        }
        // Payloads go in the order target, network info, passphrase, matching what
        // onEnterStateJoining casts back.
        sendEvent(1, 0, toConnect, networkInfo, passphrase);
        return true;
    }

    /**
     * Event 5 carries the password as payload 1 and the clear-SSID flag, boxed to Boolean, as
     * payload 2; onEnterStateStarting reads them in that order.
     */
    public void startGroup(String password, boolean isClearSSID) {
        if (AppConfig.DEBUG) {
            DmLogger.debug("DmWifiManager", "startGroup()");
        }
        sendEvent(5, 0, password, isClearSSID);
    }

    public void stopGroup() {
        if (AppConfig.DEBUG) {
            DmLogger.debug("DmWifiManager", "notifyStopGroup() " + AppConfig.groupShutdown);
        }
        sendEvent(7);
    }

    /**
     * In state 1 there is nothing to leave and no event is sent; otherwise the reason travels as
     * arg1 of event 3.
     */
    public void leaveGroup(int reason) {
        if (stateMachine.getState() == 1) {
            DmLogger.warn("DmWifiManager", "leaveGroup -> already in READY state. ");
            return;
        }
        if (AppConfig.DEBUG) {
            DmLogger.debug("DmWifiManager", "leaveGroup) - send JOIN_EXIT to FSM");
        }
        sendEvent(3, reason);
    }

    public void startWlanGroup() {
        if (AppConfig.DEBUG) {
            DmLogger.debug("DmWifiManager", "doStartWlanGroup() ");
        }
        sendEvent(10);
    }

    /**
     * Returns false without an event while in state 2, true once event 9 is sent.
     */
    public boolean joinWlanGroup(DmWlanUser host) {
        boolean returnValue = false;
        String fn = "doJoinWlanGroup()";
        if (stateMachine.getState() == 2) {
            DmLogger.warn("DmWifiManager", fn + "ignore since already in state=" + stateMachine.getStateName());
            returnValue = false;
        } else {
            // The host becomes event 9's first payload; the WLAN joining handler forwards its
            // event's first payload with event 2, and onEnterStateJoined casts that back to
            // DmWlanUser in sub-state 2.
            sendEvent(9, 0, host);
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Each shorter overload fills defaults and delegates down to the five-argument form, so
     * sendEvent(7) reaches the machine as (7, -1, null, null, null).
     */
    public synchronized void sendEvent(int what) {
        sendEvent(what, -1);
    }

    public void sendEvent(int what, int arg1) {
        sendEvent(what, arg1, null);
    }

    public void sendEvent(int what, int arg1, Object obj1) {
        sendEvent(what, arg1, obj1, null);
    }

    public void sendEvent(int what, int arg1, Object obj1, Object obj2) {
        sendEvent(what, arg1, obj1, obj2, null);
    }

    public void sendEvent(int what, int arg1, Object obj1, Object obj2, Object obj3) {
        stateMachine.notifyEvent(what, arg1, obj1, obj2, obj3);
    }

    /**
     * Returns what the system reports for the scan request; a request made while scans are not
     * accepted is only logged, and onScanResult then drops its results.
     */
    public boolean startScan() {
        boolean result = wifiManager.startScan();
        if (!isScanAccepted()) {
            DmLogger.warn("DmWifiManager", "startScan while not accepted => result=" + result);
        }
        return result;
    }

    public void startServer() {
        serverManager.startServer();
    }

    public void stopServer() {
        serverManager.stopServer();
    }

    /**
     * Turns DHCP handling and host-mode monitoring off on every entry. Coming from state 1 it also
     * switches Wi-Fi off and tells the listener there are no networks; coming from state 7 in
     * sub-state 1 it asks WifiApManager to disable Wi-Fi instead.
     */
    public void onEnterStateInit(int prevState, int prevSubState) {
        String fn = "handleEnterStateInit(prevState=" + prevState + ",prevSubState=" + prevSubState + ")";
        if (AppConfig.DEBUG) {
            DmLogger.verbose("DmWifiManager", fn);
        }
        dhcpController.setEnabled(false);
        hostModeMonitor.setEnabled(false);

        if (prevState == 1) {
            // Disable WiFi and clear the scan result
            if (isWifiEnabled()) {
                if (AppConfig.DEBUG) {
                    DmLogger.debug("DmWifiManager", fn + "WiFi enabled.  Forcing WiFi to be disabled.");
                }
                setWifiEnabled(false);
            }
            notifyScanResults(null);
        } else if ((prevState == 7) && (prevSubState == 1)) {
            wifiApManager.disableWifi();
        }
    }

    /**
     * Only a move into state 1 enables Wi-Fi; other next states leave the radio alone.
     */
    public void onExitStateInit(int nextState) {
        String fn = "handleExitStateInit(nextState=" + nextState + ")";
        if (nextState == 1) {
            if (AppConfig.DEBUG) {
                DmLogger.verbose("DmWifiManager", fn + "Enable WiFi");
            }
            enableWifiManager();
        }
    }

    // Begin ready state handling
    public void onEnterStateReady(int prevState, int prevSubState) {
        // Re-arms scanning and DHCP handling, switches host-mode and heartbeat monitoring off,
        // re-initializes the server manager and empties the member list, so a device arriving from
        // a group starts from a known setup.
        if (AppConfig.DEBUG) {
            DmLogger.verbose("DmWifiManager", "handleEnterStateReady()begin");
        }
        setScanAccepted(true);
        startScan();
        dhcpController.setEnabled(true);
        hostModeMonitor.setEnabled(false);
        notifier.setEnabled(false, HeartBeatMonitor.MonitorState.READY);

        serverManager.initialize();
        members.clear();

        // Skip restoration on the first transition (INIT -> READY)
        boolean freshInit = false;
        // Only the first entry, from state 0 with no recorded start failures, skips restoring the
        // saved AP state; e.g. after a failed hotspot start the count is at least 1, so even an
        // entry from state 0 restores when the previous sub-state was 1.
        if (prevState == 0 && getStartFailureCount() == 0) {
            freshInit = true;
        }
        if (freshInit == false) {
            if (prevSubState == 1) {
                wifiApManager.restoreState();
            }
        } else {
            if (AppConfig.DEBUG) DmLogger.debug("DmWifiManager", "handleEnterStateReady()Skip restoration (INIT => READY)");
        }

        // When a stop was requested, it completes here: the failure counter is cleared and the
        // listener gets a successful stop-group callback.
        if (AppConfig.groupShutdown) {
            resetStartFailureCount();
            eventListener.notifyStopGroupDone(1, 0);
        }
        if (AppConfig.DEBUG) {
            DmLogger.verbose("DmWifiManager", "handleEnterStateReady()end");
        }
    }

    public void onExitStateReady(int nextState) {
    }

    // Starting State
    public void onEnterStateStarting(final ConnectionStateMachine.StateEvent event) {
        // Hosts a group: traces the attempt, turns DHCP handling off and posts a task that brings
        // up the soft AP and waits for a usable local IP, then reports the outcome with event 6 or
        // event 7.
        DmLogger.debug("DmWifiManager", "handleEnterStateStarting()");
        AppTrace.start("ApStarting");
        AppTrace.addInfo("TB=" + (WifiApUtils.isTetheringSupported(context) ? "Y" : "N"));
        dhcpController.setEnabled(false);
        // Payload 1 and 2 are the password and clear-SSID flag that startGroup packed into event
        // 5.
        final String passphrase = (String) event.getPayload1();
        final Boolean isClearSSID = (Boolean) event.getPayload2();

        Runnable checkUpdate = new Runnable() {
            @Override
            public void run() {
                // Up to 100 rounds of 500 ms, about 50 s plus the time spent inside enableHotspot,
                // unless a restart below resets the count.
                int maxCount = 100;
                long sleepTimeMs = 500;
                int count = 0;
                String ipAddr = null;
                // maxCount starts at 100, so retryMaxCount is always 50 polls, about 25 s between
                // re-enable attempts once an attempt has reported success.
                int retryMaxCount = ((maxCount > 40) ? 50 : 20);
                int retryCount = 0;

                boolean isEnabled = false;
                boolean isSuccess = false;
                boolean isWifiDone = false;

                AppTrace.clearSteps();
                AppTrace.addStep("Start_g" + (AppConfig.groupShutdown ? "Y" : "N"));

                // check airplane mode
                if (WifiUtils.isAirplaneModeOn(context)) {
                    // In airplane mode the hotspot is not attempted: the listener gets the
                    // airplane-mode reason and event 7 is sent.
                    AppTrace.setResult("S_5");
                    AppTrace.addStep("PlaneMode");
                    eventListener.notifyStartGroupDone(0, DmApiReasons.START_GROUP_REASON_AIRPLANE_MODE_ON);
                    sendEvent(7);
                    return;
                }

                // The group server must start before the AP; if it does not, the start fails with
                // the server-not-started reason. Neither early exit here raises the start-failure
                // count.
                if (!eventListener.startServer()) {
                    AppTrace.setResult("S_4");
                    eventListener.notifyStartGroupDone(0, DmApiReasons.START_GROUP_REASON_SERVER_NOT_STARTED);
                    sendEvent(7);
                    return;
                }
                AppTrace.addStep("SVR_ENAed");

                try {
                    if (AppConfig.DEBUG) {
                        DmLogger.debug("DmWifiManager", "handleEnterStateStarting(): Wait until server IP address is known.");
                    }

                    boolean rejected = false;
                    boolean apEnableResult = false;
                    // Each round stops on success, on a stop request, after the AP dropped, or
                    // once the machine left state 5; otherwise it checks the AP, maybe enables it,
                    // sleeps, and once the AP is up probes the local IP twice, 1 s apart.
                    while (count < maxCount) {
                        if (isEnabled && isSuccess) {
                            break;
                        }
                        if (AppConfig.groupShutdown || rejected || stateMachine.getState() != 5) {
                            break;
                        }

                        // isEnabled follows the AP as WifiUtils sees it; its first sighting is
                        // traced once as ENAed.
                        if (WifiUtils.isWifiApEnabled(context)) {
                            if (!isEnabled) {
                                AppTrace.addStep("ENAed");
                            }
                            isEnabled = true;
                        } else if (isEnabled) {
                            // The AP was up and has gone down: rejected ends the loop at the next
                            // check, and continue skips the sleep and the count increment.
                            isEnabled = false;
                            rejected = true;
                            AppTrace.addStep("DIS->quit");
                            continue;
                        } else {
                            // While the AP is off, an enable attempt is made on even counts until
                            // one returns true; e.g. enableHotspot returning false at count 0 is
                            // retried at count 2. After a true result that did not bring the AP
                            // up, the next attempt waits until 50 polls have passed since the last
                            // one.
                            if (count % 2 == 0 && !apEnableResult) {
                                AppTrace.addStep("ENAing");
                                apEnableResult = enableHotspot(passphrase, isClearSSID);
                                AppTrace.addStep("E_" + (apEnableResult ? "Y" : "N"));
                                retryCount = 0;
                            } else if (retryCount >= retryMaxCount) {
                                AppTrace.addStep("reENAing");
                                apEnableResult = enableHotspot(passphrase, isClearSSID);
                                AppTrace.addStep("E_" + (apEnableResult ? "Y" : "N"));
                                retryCount = 0;
                            } else {
                                AppTrace.addStep("D_" + count + "_" + retryCount);
                            }
                        }
                        // A failed sleep is logged and advances neither count nor retryCount.
                        try {
                            Thread.sleep(sleepTimeMs);
                            count++;
                            retryCount++;
                        } catch (Exception e) {
                            DmLogger.error("DmWifiManager", "updateGuiEnterStateStarting() error:" + e.toString());
                        }

                        if (AppConfig.DEBUG) {
                            DmLogger.debug("DmWifiManager", "on updateGuiEnterStateStarting(count=" + count + "): Checking isWifiApEnabled=" + WifiUtils.isWifiApEnabled(context));
                        }

                        // Nothing below applies until the AP is up.
                        if (!isEnabled) {
                            continue;
                        }

                        // The listener hears that the Wi-Fi side is ready once per AP bring-up;
                        // isWifiDone is cleared again when the hotspot is restarted below.
                        if (!isWifiDone) {
                            isWifiDone = true;

                            if (AppConfig.DEBUG) {
                                DmLogger.debug("DmWifiManager", "on updateGuiEnterStateStarting(count=" + count + "): WiFi Host is ready");
                            }
                            AppTrace.addStep("ENA->UI");
                            eventListener.notifyStartGroupWifiDone(1, 0);
                        }

                        if (AppConfig.DEBUG) {
                            DmLogger.debug("DmWifiManager", "on updateGuiEnterStateStarting(count=" + count + "): 1st try. Checking ipAddr=" + ipAddr);
                        }

                        // The address comes from TetherIpHelper and is probed every round while
                        // the AP is up.
                        ipAddr = TetherIpHelper.getLocalIp();
                        if (AppConfig.DEBUG) {
                            DmLogger.debug("DmWifiManager", "on updateGuiEnterStateStarting(count=" + count + "): 1st try. Checking ipAddr2=" + ipAddr);
                        }

                        AppTrace.addStep("IP1_" + (ipAddr != null ? "Y" : "N"));
                        // A valid address must be seen twice, 1 s apart, before it counts as
                        // success, so an address that vanishes right after appearing is not
                        // accepted.
                        if (ipAddr != null && AddressUtils.isValidIpAddress(ipAddr)) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                DmLogger.error("DmWifiManager", "updateGuiEnterStateStarting() error:" + e.toString());
                            }
                            // Second try
                            ipAddr = TetherIpHelper.getLocalIp();
                            if (AppConfig.DEBUG) {
                                DmLogger.debug("DmWifiManager", "on updateGuiEnterStateStarting(count=" + count + "): 2nd try. Checking ipAddr2=" + ipAddr);
                            }

                            AppTrace.addStep("IP2=" + ipAddr);

                            if (ipAddr != null && AddressUtils.isValidIpAddress(ipAddr)) {
                                isSuccess = true;
                                ApiPreferences pref = new ApiPreferences(context);
                                String hostIP = pref.getIpAddress();
                                AppTrace.addStep("hostIP=" + hostIP);
                                // The AP address is compared with the host IP stored in
                                // ApiPreferences. If none is stored or it differs, the new value
                                // is saved and the AP is cycled; a matching address keeps
                                // isSuccess, and the check at the top of the next round ends the
                                // loop.
                                if (TextUtils.isEmpty(hostIP) || !ipAddr.equalsIgnoreCase(hostIP)) {
                                    // Host IP changed: store it and restart the hotspot
                                    pref.setHostIp(ipAddr);
                                    // Cycling the AP waits up to 20 polls of 500 ms, about 10 s,
                                    // for it to report disabled.
                                    int retry = 20;
                                    disableWifiNetwork();
                                    while (!WifiUtils.isWifiApDisabled(context) && retry-- > 0) {
                                        // An interrupt here leaves the loop through the outer
                                        // catch with isSuccess false, so the start is reported as
                                        // failed.
                                        Thread.sleep(500);
                                    }
                                    isSuccess = false;

                                    // Still on after the wait: the loop ends with isSuccess false,
                                    // which is reported as a failure.
                                    if (!WifiUtils.isWifiApDisabled(context)) {
                                        break;
                                    }
                                    // After a restart the round budget, counters and flags start
                                    // over, so one start can take well over 50 s in total.
                                    maxCount = 100;
                                    enableHotspot(passphrase, isClearSSID);
                                    count = 0;
                                    ipAddr = null;
                                    isEnabled = false;
                                    isWifiDone = false;
                                    isSuccess = false;
                                    continue;
                                }
                            }
                        }
                    } // end of while loop

                    // One compact trace step records count, enabled, success, rejected, shutdown
                    // and whether the machine is still in state 5, e.g. c12_eY_sY_rN_gN_stY.
                    AppTrace.addStep("c" + count + "_e" + (isEnabled ? "Y" : "N") + "_s" + (isSuccess ? "Y" : "N") + "_r" + (rejected ? "Y" : "N") + "_g" + (AppConfig.groupShutdown ? "Y" : "N") + "_st" + (stateMachine.getState() == 5 ? "Y" : "N"));
                } catch (Exception e) {
                    DmLogger.error("DmWifiManager", "updateGuiEnterStateStarting() error:" + e.toString());
                    AppTrace.addStep("Ex_" + e.getMessage());
                }

                // Only an enabled AP with a confirmed address counts as started and is reported as
                // event 6.
                if (isEnabled && isSuccess) {
                    AppTrace.addStep("ENAed+SUCC>EVT_6");
                    sendEvent(6);
                } else {
                    DmLogger.debug("DmWifiManager", "handleEnterStateStarting() aborted abnormally, groupShutdown=" + AppConfig.groupShutdown);
                    // Any other outcome turns the AP off. A stop request is reported as shutdown
                    // and leaves Wi-Fi as it is; otherwise Wi-Fi is switched off too and the
                    // reason is IP failure, replaced by AP failure when the AP never came up or
                    // dropped, since that check runs last.
                    WifiApUtils.setWifiApEnabled(wifiManager, false, null);
                    int startFailReason = DmApiReasons.START_GROUP_REASON_TIMEOUT;
                    String failStr = "Fail";
                    if (AppConfig.groupShutdown) {
                        startFailReason = DmApiReasons.START_GROUP_REASON_SHUTDOWN;
                        failStr = "Cancel";
                    } else {
                        setWifiEnabled(false);
                        if (!isSuccess) {
                            startFailReason = DmApiReasons.START_GROUP_REASON_IP_FAILED;
                            failStr = "IP_ERR";
                        }
                        if (!isEnabled) {
                            startFailReason = DmApiReasons.START_GROUP_REASON_AP_FAILED;
                            failStr = "AP_ERR";
                        }
                    }
                    AppTrace.setResult("S_" + startFailReason);
                    AppTrace.addStep(failStr + ">EVT_7");
                    eventListener.notifyStartGroupDone(0, startFailReason);
                    sendEvent(7);

                    // Only failures not caused by a stop request raise the persisted start-failure
                    // count that onEnterStateReady consults.
                    if (!AppConfig.groupShutdown) {
                        int startFailureCount = getStartFailureCount();
                        startFailureCount++;
                        setStartFailureCount(startFailureCount);
                    }
                }
            }
        };

        // The loop runs on the pool; if the pool is gone after uninitialize, nothing runs and no
        // outcome event is sent.
        postTask(checkUpdate);
    }

    // Started State
    public void onEnterStateStarted(int prevState) {
        // Sub-state 1 shuts the server manager down and clears the start-failure count; other
        // sub-states refresh it. In both, the local user becomes the host and the only member.
        if (stateMachine.getSubState() == 1) {
            serverManager.shutdown();
            setStartFailureCount(0);
        } else {
            serverManager.refresh();
        }

        userHandleManager.setMeType(DmUserHandle.MEMBER_TYPE.HOST);
        DmUserHandle me = userHandleManager.getLocalUser();
        members.clear();
        members.add(me);

        // Host-mode monitoring runs only in sub-state 1; sub-state 2 turns it off, and any other
        // sub-state leaves it as it was.
        if (stateMachine.getSubState() == 1) {
            hostModeMonitor.setEnabled(true);
        } else if (stateMachine.getSubState() == 2) {
            hostModeMonitor.setEnabled(false);
        }
        dhcpController.setEnabled(false);
        notifier.setEnabled(true, HeartBeatMonitor.MonitorState.STARTED);

        AppTrace.setResult("S_0");
        AppTrace.finish();

        eventListener.notifyStartGroupDone(1, 0);
        eventListener.notifyGroupMembers(members);

        // In sub-state 2 the server address is the host's own IP with the configured port,
        // published both in AppConfig and to the server manager.
        if (stateMachine.getSubState() == 2) {
            AppConfig.setServerAddress(me.getIpAddr(), AppConfig.getServerPort());
            serverManager.setServerAddress(AppConfig.getServerIp(), AppConfig.getServerPort());
        }
        eventListener.notifyEnterStarted();
    }

    // Update server address in WLAN mode
    public void updateServerAddress() {
        // Only sub-state 2 pushes AppConfig's current server address to the server manager; in
        // other sub-states the call does nothing.
        if (stateMachine.getSubState() == 2) {
            serverManager.setServerAddress(AppConfig.getServerIp(), AppConfig.getServerPort());
        }
    }

    private int getLeaveReason() {
        // 1 when Wi-Fi is on according to WifiApManager or auto-enable is set, else 0; it becomes
        // arg1 of event 8.
        return ((wifiApManager.isWifiEnabled() || AppConfig.isAutoEnableWifi()) ? 1 : 0);
    }

    /**
     * Sub-state 2 clears the server address and finishes at once with a stop-done callback and
     * event 8. Other sub-states do the work on the pool: turn the AP off, turn Wi-Fi back on if
     * auto-enable is set, notify and send event 8.
     */
    public void resetGroup() {
        if (stateMachine.getSubState() == 2) {
            AppConfig.setServerAddress("", 0);
            serverManager.setServerAddress("", 0);
            eventListener.notifyStopGroupDone(1, 0);
            sendEvent(8, getLeaveReason());
        } else {
            Runnable checkUpdate = new Runnable() {
                @Override
                public void run() {
                    // If the machine is in state 5 when this task runs, the task does nothing: no
                    // AP change, callback or event 8.
                    if (stateMachine.getState() != 5) {
                        disableWifiNetwork();
                        if (AppConfig.isAutoEnableWifi()) {
                            setWifiEnabled(true);
                        }
                        if (eventListener != null) {
                            eventListener.notifyStopGroupDone(1, 0);
                        }
                        sendEvent(8, getLeaveReason());
                    }
                }
            };

            postTask(checkUpdate);
        }
    }

    /**
     * Last host octet handed out, so two consecutive joins never draw the same static address; 0
     * means none yet.
     */
    private int lastHostOctet = 0;

    private String generateHostIp(String subNet) {
        Random rnd = new Random();
        int tempIp;
        // prevent to use last operation host ip
        do {
            // nextInt(230) + 10 gives 10 to 239; e.g. with subnet "12" and a previous octet of 57,
            // a draw of 57 is repeated and a draw of 140 yields 192.168.12.140.
            tempIp = rnd.nextInt(230) + 10;
        } while (tempIp == lastHostOctet);

        lastHostOctet = tempIp;

        return "192.168." + subNet + "." + lastHostOctet;
    }

    /**
     * A static address is generated only when the network info supplies a subnet; otherwise null
     * goes to WifiApUtils.connect. An empty password is replaced by the network's default only
     * when auto-password is on. The target is recorded in WifiApManager before connecting.
     */
    private void attemptConnect(ScanResult target, DmNetworkInfo networkInfo, String pass) {
        String address = null;
        if (!TextUtils.isEmpty(networkInfo.getSubnet())) {
            address = generateHostIp(networkInfo.getSubnet());
        }
        if (TextUtils.isEmpty(pass) && networkInfo.getAutoPassword()) {
            pass = networkInfo.getDefaultPassword();
        }
        wifiApManager.setTargetNetwork(target.SSID, target.BSSID);
        WifiApUtils.connect(target, wifiManager, target.SSID, target.BSSID, pass, address);
    }

    // Returns 0 when connected, 2 on a WPA key error, 1 on time out and other errors
    private int waitForConnection(ScanResult target, DmNetworkInfo networkInfo, String pass) {
        // Connects, then polls the supplicant state once a second for up to 30 rounds, returning 0
        // when COMPLETED on the target by case-insensitive BSSID or by SSID. A completed link to
        // another AP, a sixth handshake poll, a stop request or leaving state 2 ends the wait
        // early. After any handshake poll the result is 2, even on timeout; otherwise it is 1.
        WifiInfo currWifiInfo = wifiManager.getConnectionInfo();
        if (currWifiInfo != null) {
            String stateStr = currWifiInfo.getSupplicantState().toString();
            // Trace names longer than five characters keep their first three and last two, e.g.
            // COMPLETED becomes COMED and SCANNING becomes SCANG.
            if (stateStr.length() > 5) {
                stateStr = stateStr.substring(0, 3) + stateStr.substring(stateStr.length() - 2, stateStr.length());
            }
            AppTrace.addStep("B4_" + stateStr);
        } else {
            AppTrace.addStep("B4_null");
        }
        long sleepTimeMs = 1000;
        int maxCount = 30;
        int count = 0;
        int wpa = 0;
        // lastState starts as COMPLETED so the first SCANNING or ASSOCIATING poll does not count
        // as a repeat.
        SupplicantState lastState = SupplicantState.COMPLETED;
        int scanningCount = 0;
        // A rejoin happens on the ninth consecutive SCANNING or ASSOCIATING poll, about 9 s: the
        // first poll only sets lastState, the next eight raise the counter to 8; the counter then
        // restarts.
        int scanningMax = 8;
        int associatingCount = 0;
        int associatingMax = 8;

        // The first connect attempt is made before the loop, so the first state read follows a 1 s
        // sleep.
        attemptConnect(target, networkInfo, pass);

        while (count < maxCount) {
            // A stop request or the machine leaving state 2 ends the wait before the next sleep.
            if (AppConfig.groupShutdown) {
                break;
            }
            // Check state machine state
            if (stateMachine.getState() != 2) {
                break;
            }
            try {
                Thread.sleep(sleepTimeMs);
                count++;
            } catch (Exception e) {
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                SupplicantState state = wifiInfo.getSupplicantState();
                String stateStr = state.toString();
                if (stateStr.length() > 5) {
                    stateStr = stateStr.substring(0, 3) + stateStr.substring(stateStr.length() - 2, stateStr.length());
                }
                AppTrace.addStep(stateStr);
                if (state != SupplicantState.SCANNING) {
                    scanningCount = 0;
                }
                if (state != SupplicantState.ASSOCIATING) {
                    associatingCount = 0;
                }
                if (state == SupplicantState.COMPLETED) {
                    // verify connect result
                    if (target.BSSID.equalsIgnoreCase(wifiInfo.getBSSID()) ||
                            target.SSID.equals(WifiApUtils.getSsid(wifiInfo))) {
                        // The trace keeps only the first five characters of the target SSID.
                        AppTrace.addStep("AP_" + target.SSID.substring(0, 5));
                        return 0;
                    } else {
                        AppTrace.addStep("Wrong AP[" + WifiApUtils.getSsid(wifiInfo) + "]");
                        break;
                    }
                } else if (state == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    // wpa counts handshake polls in total, not in a row.
                    wpa++;
                    if (wpa > 5) {
                        // WPA Bad
                        AppTrace.addStep("Bad WPA");
                        break;
                    }
                } else if (state == SupplicantState.DISCONNECTED) {
                    AppTrace.addStep("d->rejoin");
                    // A disconnect triggers a fresh connect attempt each time it is seen within
                    // the 30 rounds.
                    attemptConnect(target, networkInfo, pass);
                    DmLogger.warn("DmWifiManager", "SupplicantState = " + state + "->rejoin");
                } else if (state == SupplicantState.SCANNING) {
                    if (lastState == SupplicantState.SCANNING) {
                        scanningCount++;
                    }
                    if (scanningCount >= scanningMax) {
                        AppTrace.addStep("s->rejoin");
                        attemptConnect(target, networkInfo, pass);
                        DmLogger.warn("DmWifiManager", "SupplicantState = " + state + "->rejoin");
                        scanningCount = 0;
                    }
                } else if (state == SupplicantState.ASSOCIATING) {
                    if (lastState == SupplicantState.ASSOCIATING) {
                        associatingCount++;
                    }
                    if (associatingCount >= associatingMax) {
                        AppTrace.addStep("a->rejoin");
                        attemptConnect(target, networkInfo, pass);
                        DmLogger.warn("DmWifiManager", "SupplicantState = " + state + "->rejoin");
                        associatingCount = 0;
                    }
                }
                lastState = state;
            }
        }
        return (wpa > 0) ? 2 : 1; // 2: WPA Key Error, 1: Time out and other errors
    }

    /**
     * Polls the local address once a second for up to 30 rounds and returns the first valid one; a
     * stop request, leaving state 2 or the timeout returns null. The first check comes after the
     * first 1 s sleep.
     */
    private String waitForIpAddress() {
        long sleepTimeMs = 1000;
        // Wait for IP address to be received from DHCP server
        int maxCount = 30;
        int count = 0;
        String ipAddr = null;

        while (count < maxCount) {
            if (AppConfig.groupShutdown) {
                break;
            }
            if (stateMachine.getState() != 2) {
                break;
            }
            try {
                Thread.sleep(sleepTimeMs);
                count++;
            } catch (Exception e) {
            }
            // Get IP address after being joined GO
            ipAddr = TetherIpHelper.getLocalIp();
            if (ipAddr != null && AddressUtils.isValidIpAddress(ipAddr)) {
                return ipAddr;
            }
        }
        return null;
    }

    // Joining
    public void onEnterStateJoining(final ConnectionStateMachine.StateEvent event) {
        // Only validation runs synchronously: a missing target or no stored scan matches fails
        // with the invalid-target reason and event 3 before any Wi-Fi change.
        String fn = "handleEnterStateJoining()";
        final ScanResult target = (ScanResult) event.getPayload1();
        final String pass = (String) event.getPayload3();
        final DmNetworkInfo networkInfo = (DmNetworkInfo) event.getPayload2();
        AppTrace.start("JoiningAp");
        if (target == null || matchedResults == null) {
            DmLogger.warn("DmWifiManager", fn + "target network=" + target + " or empty matched result");
            AppTrace.setResult("J_2");
            AppTrace.addStep("No AP>EVT_3");
            eventListener.notifyJoinGroupDone(0, DmApiReasons.JOIN_GROUP_REASON_INVALID_TARGET);
            sendEvent(3);
            return;
        }

        dhcpController.setEnabled(false);

        Runnable checkJoinStateTask = new Runnable() {
            @Override
            public void run() {
                AppTrace.clearSteps();
                AppTrace.addStep("Joining");
                boolean success = false;
                int ret = 1;

                // Wi-Fi is requested on when it is off; the request is not awaited before
                // connecting.
                if (!isWifiEnabled()) {
                    setWifiEnabled(true);
                }

                // Scan results are ignored from here on, so onScanResult neither reports nor
                // replaces the list during the join; onEnterStateJoinedExiting and
                // onEnterStateReady accept them again.
                setScanAccepted(false);
                String ipAddress = null;
                ret = waitForConnection(target, networkInfo, pass);
                // Only a plain failure (1) gets one more full connect attempt of up to about 30 s;
                // a key error (2) is not retried, and nothing is retried after a stop request.
                if (ret == 1 && !AppConfig.groupShutdown) {
                    AppTrace.addStep("fail->join");
                    DmLogger.warn("DmWifiManager", "try to join again");

                    ret = waitForConnection(target, networkInfo, pass);
                }

                // The DHCP wait starts only after a confirmed connection, and success needs both.
                if (ret == 0 && !AppConfig.groupShutdown) {
                    AppTrace.addStep("WaitIP");
                    ipAddress = waitForIpAddress();
                    success = ipAddress != null;
                    DmLogger.warn("DmWifiManager", "host address " + ipAddress);
                }
                // On success event 2 carries the network's port as arg1.
                if (ret == 0 && success) {
                    String sendingMsg = ipAddress + "/" + networkInfo.getPort() + ">EVT_2";
                    AppTrace.addStep(sendingMsg);
                    sendEvent(2, networkInfo.getPort());
                } else {
                    // A key error is reported as WPA failure; timeouts, a wrong AP and a missing
                    // address are all reported as IP failure; with a stop request either becomes
                    // shutdown. Every failure ends with event 3.
                    if (ret == 2) {
                        if (!AppConfig.groupShutdown) {
                            AppTrace.setResult("J_5");
                            AppTrace.addStep("WPA ERR>EVT_3");
                            eventListener.notifyJoinGroupDone(0, DmApiReasons.JOIN_GROUP_REASON_WPA_FAILURE);
                        } else {
                            AppTrace.setResult("J_6");
                            AppTrace.addStep("Cancel>EVT_3");
                            eventListener.notifyJoinGroupDone(0, DmApiReasons.JOIN_GROUP_REASON_SHUTDOWN);
                        }
                    } else {
                        if (!AppConfig.groupShutdown) {
                            AppTrace.setResult("J_3");
                            AppTrace.addStep("IP ERR>EVT_3");
                            eventListener.notifyJoinGroupDone(0, DmApiReasons.JOIN_GROUP_REASON_GET_IP_FAILURE);
                        } else {
                            AppTrace.setResult("J_6");
                            AppTrace.addStep("Cancel>EVT_3");
                            eventListener.notifyJoinGroupDone(0, DmApiReasons.JOIN_GROUP_REASON_SHUTDOWN);
                        }
                    }
                    sendEvent(3);
                }
            }
        };

        try {
            // The current wifi_use_static_ip setting is saved, -1 when absent, and forced to 0
            // before the task is posted; onEnterStateJoinedExiting writes the saved value back
            // only when it is 0 or more.
            savedStaticIpSetting = Settings.System.getInt(context.getContentResolver(), "wifi_use_static_ip");
        } catch (Settings.SettingNotFoundException e) {
            savedStaticIpSetting = -1;
        }
        Settings.System.putInt(context.getContentResolver(), "wifi_use_static_ip", 0);

        if (AppConfig.DEBUG) {
            DmLogger.verbose("DmWifiManager", fn + "Starting joinStateTask...");
        }

        postTask(checkJoinStateTask);
    }

    // Joined
    public void onEnterStateJoined(ConnectionStateMachine.StateEvent event) {
        // Sub-state 1 stops host-mode monitoring and shuts the server manager down; other
        // sub-states refresh it.
        if (stateMachine.getSubState() == 1) {
            hostModeMonitor.setEnabled(false);
            serverManager.shutdown();
        } else {
            serverManager.refresh();
        }

        String localIp = TetherIpHelper.getLocalIp();
        // Without a usable local address the join is reported as an IP failure and event 3 is sent
        // with arg1 3.
        if (localIp == null || localIp.equals("0.0.0.0")) {
            AppTrace.setResult("J_3");
            AppTrace.addStep("No IP>EVT_3");
            eventListener.notifyJoinGroupDone(0, DmApiReasons.JOIN_GROUP_REASON_GET_IP_FAILURE);
            sendEvent(3, 3);
            return;
        }

        // The local user becomes a client and the only member; DHCP handling stays off and
        // heartbeat monitoring starts in joined mode.
        userHandleManager.setMeType(DmUserHandle.MEMBER_TYPE.CLIENT);
        DmUserHandle meGuest = userHandleManager.getLocalUser();
        members.clear();
        members.add(meGuest);
        // Stop DHCP server
        dhcpController.setEnabled(false);

        notifier.setEnabled(true, HeartBeatMonitor.MonitorState.JOINED);

        // Success and the member list are reported before the sub-state 2 host check, so a missing
        // WLAN host is followed only by event 3 with arg1 3, not by a failed join callback.
        AppTrace.setResult("J_0");
        eventListener.notifyJoinGroupDone(1, 0);
        eventListener.notifyGroupMembers(members);

        String destinationIpAddr;
        if (stateMachine.getSubState() == 2) {
            DmWlanUser host = (DmWlanUser) event.getPayload1();
            if (host == null) {
                AppTrace.setResult("J_3");
                AppTrace.addStep("No WLAN host>EVT_3");
                sendEvent(3, 3);
                return;
            }

            // The host's group port is written into the event value, which notifyEnterJoined below
            // receives.
            event.setEventValue(host.grpCmsPort);
            AppConfig.setServerAddress(host.ip, host.grpCmsPort);
            destinationIpAddr = host.ip;

            AppTrace.addStep("local=" + localIp + ",host=" + host.ip + ",port=" + host.grpCmsPort);
        } else {
            // In the hotspot path the destination is derived from the local address by
            // TetherIpHelper.
            destinationIpAddr = TetherIpHelper.deriveTetherHostIpFromLocalIp(localIp);
        }

        if (AppConfig.DEBUG) {
            DmLogger.debug("DmWifiManager", "handleEnterStateJoined() notify Joined(ip=" + destinationIpAddr + ")");
        }

        eventListener.notifyEnterJoined(destinationIpAddr, event.getEventValue());
    }

    // Joined/Exiting
    public void onEnterStateJoinedExiting(final ConnectionStateMachine.StateEvent event) {
        // A null event returns at once without event 4. Sub-state 2 only reports the exit with the
        // server IP and sends event 4. Otherwise, while connected to a network with an SSID, it
        // re-enables scans and DHCP handling, reports the derived host address, restores the
        // static-IP setting, disconnects and removes the saved network; event 4 follows either
        // way, carrying the event's value.
        String fn = "handleEnterStateJoinedExiting()";
        if (event == null) {
            return;
        }
        if (stateMachine.getSubState() == 2) {
            eventListener.notifyExitJoined(AppConfig.getServerIp());
            sendEvent(4, event.getEventValue());
        } else {
            String ssid = WifiApUtils.getSsid(wifiManager.getConnectionInfo());
            String bssid = wifiManager.getConnectionInfo().getBSSID();

            if (AppConfig.DEBUG) {
                DmLogger.debug("DmWifiManager", fn + "from SSID=" + ssid + ",BSSID=" + bssid);
            }
            if (ssid != null) {
                setScanAccepted(true);
                dhcpController.setEnabled(true);

                String localIp = TetherIpHelper.getLocalIp();
                String destinationIpAddr = TetherIpHelper.deriveTetherHostIpFromLocalIp(localIp);

                if (AppConfig.DEBUG) {
                    DmLogger.verbose("DmWifiManager", fn + "notify ExitJoined(ip=" + destinationIpAddr + ")");
                }

                eventListener.notifyExitJoined(destinationIpAddr);
                // -1 means the setting did not exist before the join, so nothing is written back.
                if (savedStaticIpSetting >= 0) {
                    Settings.System.putInt(context.getContentResolver(), "wifi_use_static_ip", savedStaticIpSetting);
                }
                wifiManager.disconnect();
                WifiApUtils.removeNetwork(wifiManager, ssid, bssid);
            }
            if (AppConfig.DEBUG) {
                DmLogger.verbose("DmWifiManager", fn + " - send EVENT_JOIN_EXIT_DONE to FSM");
            }
            sendEvent(4, event.getEventValue());
        }
    }

    // Joined/Exited
    public void onExitStateJoined(ConnectionStateMachine.StateEvent event) {
        // Sub-state 2 clears the server address; the leave is then reported as done, with reason
        // 10 when no event is given and the event's value otherwise.
        String fn = "handleExitStateJoinedExiting()";
        if (stateMachine.getSubState() == 2) {
            AppConfig.setServerAddress("", 0);
            serverManager.setServerAddress("", 0);
        }

        if (event == null) {
            if (AppConfig.DEBUG) {
                DmLogger.debug("DmWifiManager", fn + "notifyCallbackLeaveGroupDone(reason=" + 10 + ")");
            }
            eventListener.notifyLeaveGroupDone(fn,
                    1,
                    10);
        } else {
            if (AppConfig.DEBUG) {
                DmLogger.debug("DmWifiManager", fn + "notifyCallbackLeaveGroupDone(reason=" + event.getEventValue() + ")");
            }
            eventListener.notifyLeaveGroupDone(fn,
                    1,
                    event.getEventValue());
        }
    }

    /**
     * Synchronized with disableWifiNetwork and sendEvent(int), so these calls do not run at the
     * same time on one object. Station Wi-Fi goes off first; if it does not, the AP is not touched
     * and false is returned. Otherwise a new SSID built from the local display name is stored in
     * AppConfig.hotspotSsid and the AP is enabled with it and the passphrase.
     */
    public synchronized boolean enableHotspot(String passphrase, boolean isClearSSID) {
        boolean result = false;
        wifiManager.disconnect();
        setWifiEnabled(false);
        int retryCount = 0;
        // Polls every 100 ms up to 50 times, about 5 s, repeating the disable request each time.
        while (retryCount < 50) {
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
                break;
            try {
                Thread.sleep(100);
                retryCount++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setWifiEnabled(false);
        }
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
            AppTrace.addStep("disWiFiFail");
        } else {
            AppConfig.hotspotSsid = SsidCodec.buildSsid(userHandleManager.getLocalDisplayName(), isClearSSID);
            // Only the first five SSID characters go to the trace; a null SSID or one of five
            // characters or fewer is traced as nullSSID.
            AppTrace.addStep(((AppConfig.hotspotSsid != null && AppConfig.hotspotSsid.length() > 5) ? AppConfig.hotspotSsid.substring(0, 5) : "nullSSID"));
            WifiConfiguration netConfig = WifiApUtils.createApConfig(wifiManager, AppConfig.hotspotSsid, passphrase);
            result = WifiApUtils.setWifiApEnabled(wifiManager, true, netConfig);
            // One device model gets a second enable call 100 ms later, and its result replaces the
            // first.
            if (Build.MODEL.equalsIgnoreCase("zte v889d")) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                result = WifiApUtils.setWifiApEnabled(wifiManager, true, netConfig);
            }
        }
        return result;
    }

    /**
     * Turning the AP off shares the object's lock with enableHotspot.
     */
    public synchronized void disableWifiNetwork() {
        WifiApUtils.setWifiApEnabled(wifiManager, false, null);
    }

    public int getState() {
        return stateMachine.getState();
    }

    public int getSubState() {
        return stateMachine.getSubState();
    }

    public String getStateName() {
        return stateMachine.getStateName();
    }

    public void onEnterStateNone() {

    }

    public void resetNotifier() {
        notifier.resetMissCount();
    }

    // region Helper and wrapper functions

    private int getStartFailureCount() {
        // Read from ApiPreferences on each call rather than kept in a field.
        int startFailureCount = preferences.getStartFailureCount();
        DmLogger.verbose("DmWifiManager", "getStartFailureCount() return " + startFailureCount);
        return startFailureCount;
    }

    private void setStartFailureCount(int startFailureCount) {
        // Negative values are ignored; callers only ever raise the count by one after a failure or
        // set it back to 0.
        if (startFailureCount >= 0) {
            preferences.setStartFailureCount(startFailureCount);
            DmLogger.verbose("DmWifiManager", "setStartFailureCount() to " + startFailureCount);
        }
    }

    public DhcpController getDhcpController() {
        return dhcpController;
    }

    public HeartBeatMonitor getNotifier() {
        return notifier;
    }

    public boolean isScanAccepted() {
        return scanAccepted;
    }

    public void setScanAccepted(boolean value) {
        scanAccepted = value;
    }

    /**
     * Screen changes go to the heartbeat monitor first, then to the DHCP controller.
     */
    public void onScreenOn() {
        String fn = "notifyScreenOn()";
        DmLogger.info("DmWifiManager", fn);
        getNotifier().onScreenOn();
        getDhcpController().onScreenOn();
    }

    public void onScreenOff() {
        String fn = "notifyScreenOff()";
        DmLogger.info("DmWifiManager", fn);
        getNotifier().onScreenOff();
        getDhcpController().onScreenOff();
    }

    public void onEnterStateJoiningWlan(final ConnectionStateMachine.StateEvent event) {
        // Whatever the entering event carried as payload 1 is sent on unchanged as event 2's first
        // payload, and scans are ignored from then on.
        final Object obj = event.getPayload1();
        Runnable joinStateTask = new Runnable() {
            @Override
            public void run() {
                AppTrace.start("JoiningWlan");
                setScanAccepted(false);
                boolean success = true;

                if (success) {
                    AppTrace.addStep("Succ>EVT_2");
                    sendEvent(2, 0, obj);
                } else {
                    AppTrace.setResult("J_2");
                    AppTrace.addStep("Fail>EVT_3");
                    eventListener.notifyJoinGroupDone(0, 2);
                    sendEvent(3);
                }
            }
        };
        postTask(joinStateTask);
    }

    public void onEnterStateWlanStarting() {
        // No hotspot is involved: the task only starts the group server. Success sends event 6;
        // failure reports reason 2, sends event 7 and raises the start-failure count even during a
        // stop request, unlike the hotspot path.
        DmLogger.debug("DmWifiManager", "onEnterStateWlanStarting()");
        AppTrace.start("WlanStarting");
        dhcpController.setEnabled(false);

        Runnable checkUpdate = new Runnable() {
            @Override
            public void run() {
                AppTrace.clearSteps();
                if (eventListener.startServer()) {
                    String ip = TetherIpHelper.getLocalIp();
                    AppTrace.addStep("SVR(" + ip + ") ENAed>EVT_6");
                    sendEvent(6);
                } else {
                    AppTrace.setResult("S_2");
                    AppTrace.addStep("SVR_ENAing_Failed>EVT_7");
                    eventListener.notifyStartGroupDone(0, 2);
                    sendEvent(7);
                    int startFailureCount = getStartFailureCount();
                    startFailureCount++;
                    setStartFailureCount(startFailureCount);
                }
            }
        };

        postTask(checkUpdate);
    }

    /**
     * Tasks are dropped silently when the executor is null after uninitialize or refuses them, for
     * example after shutdownNow.
     */
    public void postTask(Runnable run) {
        try {
            if (executor != null) {
                executor.execute(run);
            }
        } catch (Exception e) {

        }
    }

    public void resetStartFailureCount() {
        setStartFailureCount(0);
    }

    public GroupConnectionManager getService() {
        return eventListener;
    }

    public static class PoolThreadFactory implements ThreadFactory {
        AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // getAndIncrement starts at 1, so the first pool thread is DmWifiPoolThread-1.
            t.setName("DmWifiPoolThread-" + threadCounter.getAndIncrement());
            return t;
        }
    }

    // endregion

}
