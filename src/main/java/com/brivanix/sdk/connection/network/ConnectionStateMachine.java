/*
 * Tracks the connection lifecycle as one of eight integer states plus a Wi-Fi/WLAN sub state, and
 * drives a DmWifiManager host through its enter and exit callbacks. Callers pass events to
 * notifyEvent, and dispatchEvent chooses a handler from the pair (current state, event id); pairs
 * with no handler are dropped without a log. Each handler runs in a fixed order: the exit hook of
 * the old state, then setState, then the enter hook of the new state. setState also copies the
 * state into AppConfig, so other code can read the app state and connection type. The instance
 * keeps mutable state and has no locking, so events are expected to come from one thread at a
 * time.
 */
package com.brivanix.sdk.connection.network;

import com.brivanix.sdk.config.AppConfig;
import com.brivanix.sdk.core.AppTrace;
import com.brivanix.sdk.common.log.DmLogger;

public class ConnectionStateMachine {

    private static final String tag = ConnectionStateMachine.class.getSimpleName();

    /**
     * Indexed by the STATE_ constants, so the order of entries must match them (index 3 gives
     * "STATE_JOINED"); getStateName depends on this.
     */
    private static final String [] stateNames = new String[] {  "STATE_INIT",
            "STATE_READY",
            "STATE_JOINING",
            "STATE_JOINED",
            "STATE_JOINED_EXITING",
            "STATE_STARTING",
            "STATE_STARTED",
            "STATE_STARTED_EXITING",};

    /**
     * Entries follow the order of the EVENT_STATE_ constants, 0 through 14.
     */
    private static final String [] eventNames = new String[] {  "READY",
            "JOIN_ENTER",
            "JOIN_ENTER_DONE",
            "JOIN_EXIT",
            "JOIN_EXIT_DONE",
            "START_ENTER",
            "START_ENTER_DONE",
            "START_EXIT",
            "START_EXIT_DONE",
            "WLAN_JOIN_ENTER",
            "WLAN_START_ENTER",
            "ENABLE_WIFI",
            "DISABLE_WIFI",
            "WIFI_ENABLED",
            "WIFI_DISABLED"};

    /**
     * Non-static inner class, so each event holds a reference to the machine that created it.
     * Handlers pass it on unchanged to the host callbacks, and the payload meanings are left to
     * the host.
     */
    public class StateEvent {
        private int eventId;
        private int eventValue;
        private Object payload1;
        private Object payload2;
        private Object payload3;

        /**
         * Package-private, so code outside this package creates events only through notifyEvent.
         */
        StateEvent(int id, int value, Object o1, Object o2, Object o3) {
            eventId = id;
            eventValue = value;
            payload1 = o1;
            payload2 = o2;
            payload3 = o3;
        }

        public int getEventId() {
            return eventId;
        }

        public int getEventValue() {
            return eventValue;
        }

        public void setEventValue(int eventValue) {
            this.eventValue = eventValue;
        }

        public Object getPayload1() {
            return payload1;
        }

        public Object getPayload2() {
            return payload2;
        }

        public Object getPayload3() {
            return payload3;
        }
    }

    /**
     * These values double as indexes into stateNames and as the prevState numbers passed to the
     * host. Keep them contiguous from 0.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_JOINING = 2;
    private static final int STATE_JOINED = 3;
    private static final int STATE_JOINED_EXITING = 4;
    private static final int STATE_STARTING = 5;
    private static final int STATE_STARTED = 6;
    private static final int STATE_STARTED_EXITING = 7;

    /**
     * isValidEvent hard-codes the range 0..14, so adding an event means updating that bound as
     * well.
     */
    private static final int EVENT_STATE_READY = 0;
    private static final int EVENT_STATE_JOIN_ENTER = 1;
    private static final int EVENT_STATE_JOIN_DONE = 2;
    private static final int EVENT_STATE_JOIN_EXIT = 3;
    private static final int EVENT_STATE_JOIN_EXIT_DONE = 4;
    private static final int EVENT_STATE_START_ENTER = 5;
    private static final int EVENT_STATE_START_ENTER_DONE = 6;
    private static final int EVENT_STATE_START_EXIT = 7;
    private static final int EVENT_STATE_START_EXIT_DONE = 8;
    private static final int EVENT_STATE_WLAN_JOIN_ENTER = 9;
    private static final int EVENT_STATE_WLAN_START_ENTER = 10;
    private static final int EVENT_STATE_ENABLE_WIFI = 11;
    private static final int EVENT_STATE_DISABLE_WIFI = 12;
    private static final int EVENT_STATE_WIFI_ENABLED = 13;
    private static final int EVENT_STATE_WIFI_DISABLED = 14;

    /**
     * Written to subState by setState; the value 0 means no connection type, and setState then
     * leaves AppConfig's connection type alone.
     */
    private static final int SUB_STATE_WIFI = 1;
    private static final int SUB_STATE_WLAN = 2;

    /**
     * Used both as the sub state 0 and, in several handlers, as a prevState argument, where 0
     * reads as STATE_INIT.
     */
    private static final int RESULT_DONE = 0;

    /**
     * Receives every enter/exit callback; the constructor does not check it for null, and the
     * first event that reaches a hook would fail if it were null.
     */
    private DmWifiManager stateMachineHost = null;

    /**
     * Changed only through setState, which keeps it within 0..7 so that getStateName can index
     * stateNames safely.
     */
    private int state = STATE_INIT;
    private int subState = 0;

    public ConnectionStateMachine(DmWifiManager host) {
        this.stateMachineHost = host;

        this.state = STATE_INIT;
        this.subState = 0;
    }

    /**
     * Rejects ids outside 0..14 before they reach the switches, for example -1 or 15.
     */
    private boolean isValidEvent(int event) {
        return ((event >= 0) && (event <= 14));
    }

    public int getState() {
        return state;
    }

    public int getSubState() {
        return subState;
    }

    /**
     * Works only while state is a valid index into stateNames, which setState ensures.
     */
    public String getStateName() {
        return stateNames[getState()];
    }

    /**
     * Entry point for outside callers. It wraps the values in a StateEvent and handles it
     * synchronously on the calling thread, so host callbacks run before this returns.
     */
    public void notifyEvent(int eventId, int eventValue, Object payload1, Object payload2, Object payload3) {
        dispatchEvent(new StateEvent(eventId, eventValue, payload1, payload2, payload3));
    }

    /**
     * Dispatches the event to the handler for the current state.
     *
     * @param event
     */
    private void dispatchEvent(StateEvent event) {
        // Only reachable through notifyEvent, which always passes a new event, so this is a guard
        // only.
        if (event == null) return;

        int eventId = event.getEventId();
        if (!isValidEvent(eventId)) {
            DmLogger.warn(tag, "notifyEvent(): eventId=" + eventId + " is invalid.");
            return;
        }

        // Records the event and the state before the transition, e.g. event 5 in READY gives the
        // step "5_in_STATE_READY".
        AppTrace.addStep(eventId + "_in_" + getStateName());

        // The outer switch chooses by current state and the inner by event. For example JOIN_EXIT
        // (3) has handlers only in JOINING and JOINED and is ignored in every other state.
        switch (getState()) {
            case STATE_INIT:
                switch (eventId) {
                    case EVENT_STATE_ENABLE_WIFI:
                        enableWifiFromInit(event);
                        break;
                    case EVENT_STATE_WIFI_ENABLED:
                        wifiEnabledFromInit(event);
                        break;
                    case EVENT_STATE_START_ENTER:
                        startEnterFromInit(event);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_READY:
                switch (eventId) {
                    // Although the handler is named for any state, this dispatcher reaches it only
                    // while in READY, so it re-enters READY with READY as the previous state.
                    case EVENT_STATE_READY:
                        readyFromAny(event);
                        break;
                    case EVENT_STATE_JOIN_ENTER:
                        joinEnterFromReady(event);
                        break;
                    case EVENT_STATE_START_ENTER:
                        startEnterFromReady(event);
                        break;
                    case EVENT_STATE_DISABLE_WIFI:
                        disableWifiFromReady(event);
                        break;
                    case EVENT_STATE_WIFI_DISABLED:
                        wifiDisabledFromReady(event);
                        break;
                    case EVENT_STATE_WLAN_JOIN_ENTER:
                        wlanJoinEnterFromReady(event);
                        break;
                    case EVENT_STATE_WLAN_START_ENTER:
                        wlanStartEnterFromReady(event);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_JOINING:
                switch (eventId) {
                    case EVENT_STATE_JOIN_DONE:
                        joinDoneFromJoining(event);
                        break;
                    case EVENT_STATE_JOIN_EXIT:
                        joinExitFromJoining(event);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_JOINED:
                switch (eventId) {
                    case EVENT_STATE_JOIN_EXIT:
                        joinExitFromJoined(event);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_JOINED_EXITING:
                switch (eventId) {
                    case EVENT_STATE_JOIN_EXIT_DONE:
                        joinExitDoneFromJoinedExiting(event);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_STARTING:
                switch (eventId) {
                    case EVENT_STATE_START_ENTER_DONE:
                        startDoneFromStarting(event);
                        break;
                    case EVENT_STATE_START_EXIT:
                        startExitFromStarting(event);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_STARTED:
                switch (eventId) {
                    case EVENT_STATE_START_EXIT:
                        startExitFromStarted(event);
                        break;
                    default:
                        break;
                }
                break;
            case STATE_STARTED_EXITING:
                switch (eventId) {
                    case EVENT_STATE_START_EXIT_DONE:
                        startExitDoneFromStartedExiting(event);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    // Event handlers for events occurred in STATE_INIT
    private void enableWifiFromInit(StateEvent event) {
        DmLogger.debug(tag, "handleEnableWifiInStateInit()");

        // The exit hook runs first and hands control to the host, which may move the machine
        // before this handler continues.
        exitInit(STATE_READY);

        // READY is set and entered only if the machine is still in INIT after exitInit. If the
        // host already moved it, this avoids overwriting the newer state.
        if (state == STATE_INIT) {
            setState(STATE_READY, RESULT_DONE);
            enterReady(RESULT_DONE, RESULT_DONE);
        }
    }

    private void wifiEnabledFromInit(StateEvent event) {
        DmLogger.debug(tag, "handleWifiEnabledInStateInit()");

        // Same path as enableWifiFromInit; reached when the wifi-enabled notice arrives instead of
        // the enable request.
        exitInit(STATE_READY);

        if (state == STATE_INIT) {
            setState(STATE_READY, RESULT_DONE);
            enterReady(RESULT_DONE, RESULT_DONE);
        }
    }

    // Event handlers for events occurred in STATE_READY
    private void disableWifiFromReady(StateEvent event) {
        DmLogger.debug(tag, "handleDisableWifiInStateReady()");

        exitReady(STATE_INIT);

        setState(STATE_INIT, RESULT_DONE);
        // Reports READY as the previous state and RESULT_DONE (0) as the previous sub state,
        // because setState has already cleared the real sub state to 0.
        enterInit(STATE_READY, RESULT_DONE);
    }

    private void wifiDisabledFromReady(StateEvent event) {
        DmLogger.debug(tag, "handleWifiDisabledInStateReady()");

        exitReady(STATE_INIT);
        setState(STATE_INIT, RESULT_DONE);
        enterInit(STATE_READY, RESULT_DONE);
    }

    private void readyFromAny(StateEvent event) {
        DmLogger.debug(tag, "handleReadyInAnyStates()");

        // Read before setState overwrites them, so enterReady reports the true origin.
        int oldState = getState();
        int oldSubState = getSubState();

        setState(STATE_READY, RESULT_DONE);

        enterReady(oldState, oldSubState);
    }

    // Event handlers for events occurred in STATE_JOINING
    private void joinDoneFromJoining(StateEvent event) {
        DmLogger.debug(tag, "handleJoinDoneInStateJoining()");

        exitJoining();

        // Passing -1 keeps the sub state chosen at join entry, so a WLAN join stays WLAN once
        // JOINED.
        setState(STATE_JOINED, -1);

        enterJoined(event);
    }

    private void joinExitFromJoining(StateEvent event) {
        DmLogger.debug(tag, "handleJoinExitInStateJoining()");

        exitJoining();

        setState(STATE_JOINED_EXITING, -1);

        enterJoinedExiting(event);
    }

    // Event handlers for events occurred in STATE_READY
    private void joinEnterFromReady(StateEvent event) {
        DmLogger.debug(tag, "handleJoinEnterInStateReady()");

        exitReady(STATE_JOINING);

        // Marks the join as Wi-Fi. The WLAN path uses SUB_STATE_WLAN, and this choice sets
        // AppConfig's connection type.
        setState(STATE_JOINING, SUB_STATE_WIFI);

        enterJoining(event);
    }

    // Event handlers for events occurred in STATE_INIT
    private void startEnterFromInit(StateEvent event) {
        DmLogger.debug(tag, "handleStartEnterInStateInit()");

        // Unlike the enable handlers, this one does not recheck the state after exitInit before
        // moving to STARTING.
        exitInit(STATE_STARTING);

        setState(STATE_STARTING, SUB_STATE_WIFI);

        enterStarting(event);
    }

    // Event handlers for events occurred in STATE_READY
    private void startEnterFromReady(StateEvent event) {
        DmLogger.debug(tag, "handleStartEnterInStateReady()");

        exitReady(STATE_STARTING);

        setState(STATE_STARTING, SUB_STATE_WIFI);

        enterStarting(event);
    }

    // Event handlers for events occurred in STATE_JOINED
    private void joinExitFromJoined(StateEvent event) {
        DmLogger.debug(tag, "handleJoinExitInStateJoined()");

        exitJoined();

        // The exit hook of JOINED only logs; the host learns of the move through
        // enterJoinedExiting.
        setState(STATE_JOINED_EXITING, -1);

        enterJoinedExiting(event);
    }

    // Event handlers for events occurred in STATE_JOINED_EXITING
    private void joinExitDoneFromJoinedExiting(StateEvent event) {
        DmLogger.debug(tag, "handleJoinExitDoneInStateJoinedExiting()");
        // Here oldState is always STATE_JOINED_EXITING (4), because only that state dispatches
        // this handler; the sub state still holds the Wi-Fi/WLAN value from join entry.
        int oldState = getState();
        int oldSuState = getSubState();

        // Calls the host's onExitStateJoined with the event, so this is the point where the host
        // is told the joined session has ended.
        exitJoinedExiting(event);

        setState(STATE_READY, RESULT_DONE);
        enterReady(oldState, oldSuState);
    }

    // Event handlers for events occurred in STATE_STARTING
    private void startDoneFromStarting(StateEvent event) {
        DmLogger.debug(tag, "handleStartDoneInStateStarting()");
        exitStarting();

        setState(STATE_STARTED, -1);

        // Passes EVENT_STATE_START_ENTER (5) as prevState, and this number equals STATE_STARTING.
        enterStarted(EVENT_STATE_START_ENTER);
    }

    private void startExitFromStarting(StateEvent event) {
        DmLogger.debug(tag, "handleStartExitInStateStarting()");
        int oldState = getState();
        int oldSuState = getSubState();

        exitStarting();

        // Exiting while still STARTING goes straight to READY with no STARTED_EXITING step, so the
        // host's resetGroup is not called on this path.
        setState(STATE_READY, RESULT_DONE);
        enterReady(oldState, oldSuState);
    }

    // Event handlers for events occurred in STATE_STARTED
    private void startExitFromStarted(StateEvent event) {
        DmLogger.debug(tag, "handleStartExitInStateStarted()");
        exitStarted();

        setState(STATE_STARTED_EXITING, -1);

        enterStartedExiting();
    }

    // Event handlers for events occurred in STATE_STARTED_EXITING
    private void startExitDoneFromStartedExiting(StateEvent event) {
        DmLogger.debug(tag, "handleStartExitDoneInStateStartedExiting()");

        // Here oldState is always STATE_STARTED_EXITING (7). It is captured before setState resets
        // the sub state to 0.
        int oldState = getState();
        int oldSuState = getSubState();

        exitStartedExiting();

        // The event value selects the next state: READY, otherwise INIT.
        if (event.eventValue == STATE_READY) {
            setState(STATE_READY, RESULT_DONE);
            enterReady(oldState, oldSuState);
        } else {
            setState(STATE_INIT, RESULT_DONE);
            enterInit(oldState, oldSuState);
        }
    }

    // Event handlers for events occurred in STATE_READY
    private void wlanJoinEnterFromReady(StateEvent event) {
        DmLogger.debug(tag, "handleWlanJoinEnterInStateReady()");

        exitReady(STATE_JOINING);

        // Same flow as joinEnterFromReady, but the sub state becomes WLAN and the host gets
        // onEnterStateJoiningWlan.
        setState(STATE_JOINING, SUB_STATE_WLAN);

        enterWlanJoining(event);
    }

    // Event handlers for events occurred in STATE_READY
    private void wlanStartEnterFromReady(StateEvent event) {
        DmLogger.debug(tag, "handleWlanStartEnterInStateReady()");

        exitReady(STATE_STARTING);

        setState(STATE_STARTING, SUB_STATE_WLAN);

        // The event is not forwarded here, unlike the Wi-Fi start path that passes it to
        // onEnterStateStarting.
        enterWlanStarting();
    }

    /**
     * Sets the state and sub state (-1 keeps the current sub state) and mirrors them to AppConfig.
     */
    private void setState(int newState, int newSubState) {
        state = newState;

        // The -1 sentinel lets transitions inside a session keep the sub state, while RESULT_DONE
        // (0) clears it when the machine returns to READY or INIT.
        if (newSubState != -1) {
            subState = newSubState;
        }

        // Set AppState
        switch (state) {
            // JOINING, JOINED_EXITING and STARTED_EXITING have no mapping, so AppConfig keeps the
            // app state from before (e.g. READY during a join).
            case STATE_INIT:
                AppConfig.setAppState(AppConfig.AppState.INIT);
                break;
            case STATE_READY:
                AppConfig.setAppState(AppConfig.AppState.READY);
                break;
            case STATE_JOINING:
                break;
            case STATE_JOINED:
                AppConfig.setAppState(AppConfig.AppState.JOINED);
                break;
            case STATE_JOINED_EXITING:
                break;
            case STATE_STARTING:
                AppConfig.setAppState(AppConfig.AppState.STARTING);
                break;
            case STATE_STARTED:
                AppConfig.setAppState(AppConfig.AppState.STARTED);
                break;
            case STATE_STARTED_EXITING:
                break;
        }

        // This switch reads the updated field, not the argument, so a -1 call copies the kept sub
        // state into AppConfig again.
        switch (subState) {
            case SUB_STATE_WIFI :
                AppConfig.setConnectionType(AppConfig.ConnectionType.WIFI);
                break;
            case SUB_STATE_WLAN :
                AppConfig.setConnectionType(AppConfig.ConnectionType.WLAN);
                break;
            // Sub state 0 leaves AppConfig's connection type at its last value, so after returning
            // to READY it still shows WIFI or WLAN.
            default :
                break;
        }
    }

    // State Handlers

    private void enterInit(int prevState, int prevSubState) {
        DmLogger.debug(tag, "enterStateInit()");

        stateMachineHost.onEnterStateInit(prevState, prevSubState);
    }

    private void exitInit(int nextState) {
        DmLogger.debug(tag, "exitStateInit(nextState=" + nextState + ")");
        stateMachineHost.onExitStateInit(nextState);
    }

    private void enterJoining(StateEvent event) {
        DmLogger.debug(tag, "enterStateJoining()");
        stateMachineHost.onEnterStateJoining(event);
    }

    /**
     * The exit hooks for JOINING, JOINED, STARTING, STARTED and STARTED_EXITING only log; the host
     * is told about the move through the following enter hook.
     */
    private void exitJoining() {
        DmLogger.debug(tag, "exitStateJoining()");
    }

    private void enterJoined(StateEvent event) {
        DmLogger.debug(tag, "enterStateJoined()");
        stateMachineHost.onEnterStateJoined(event);
    }

    private void exitJoined() {
        DmLogger.debug(tag, "exitStateJoined()");
    }

    private void enterJoinedExiting(StateEvent event) {
        DmLogger.debug(tag, "enterStateJoinedExiting()");
        stateMachineHost.onEnterStateJoinedExiting(event);
    }

    private void exitJoinedExiting(StateEvent event) {
        DmLogger.debug(tag, "exitStateJoinedExiting()");
        // The host's joined-exit callback is raised when JOINED_EXITING finishes, not when JOINED
        // is left.
        stateMachineHost.onExitStateJoined(event);
    }

    private void enterStarting(StateEvent event) {
        DmLogger.debug(tag, "enterStateStarting()");
        stateMachineHost.onEnterStateStarting(event);
    }

    private void exitStarting() {
        DmLogger.debug(tag, "exitStateStarting()");
    }

    private void enterStarted(int prevState) {
        DmLogger.debug(tag, "enterStateStarted(prevState=" + prevState + ")");

        stateMachineHost.onEnterStateStarted(prevState);
    }

    private void exitStarted() {
        DmLogger.debug(tag, "exitStateStarted()");
    }

    private void enterStartedExiting() {
        DmLogger.debug(tag, "enterStateStartedExiting()");
        // Entering STARTED_EXITING asks the host to reset the group. The move on to READY or INIT
        // waits for a later START_EXIT_DONE event.
        stateMachineHost.resetGroup();
    }

    private void exitStartedExiting() {
        DmLogger.debug(tag, "exitStateStartedExiting()");
    }

    private void enterReady(int prevState, int prevSubState) {
        DmLogger.debug(tag, "enterStateReady(prevState=" + prevState + ")");
        stateMachineHost.onEnterStateReady(prevState, prevSubState);
    }

    private void exitReady(int nextState) {
        DmLogger.debug(tag, "exitStateReady(nextState=" + nextState + ")");

        stateMachineHost.onExitStateReady(nextState);
    }

    private void enterWlanJoining(StateEvent event) {
        DmLogger.debug(tag, "enterStateWlanJoining()");
        stateMachineHost.onEnterStateJoiningWlan(event);
    }

    private void enterWlanStarting() {
        DmLogger.debug(tag, "enterStateWlanStarting()");

        stateMachineHost.onEnterStateWlanStarting();
    }
}
