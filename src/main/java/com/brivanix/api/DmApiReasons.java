/*
 * Integer reason codes delivered with the group API callbacks, grouped by prefix into start, join,
 * leave and login-response codes. Values repeat across groups; for example, 0 means success for
 * both start and join. A code therefore has meaning only together with the callback that delivered
 * it.
 */
package com.brivanix.api;

public class DmApiReasons {

    public static final int START_GROUP_REASON_USER_INITIATED_SUCCESS = 0x0;
    public static final int START_GROUP_REASON_SYSTEM_STATE = 0x1;
    public static final int START_GROUP_REASON_TIMEOUT = 0x2;
    public static final int START_GROUP_REASON_NOWLAN = 0x3;
    public static final int START_GROUP_REASON_SERVER_NOT_STARTED = 0x4;
    public static final int START_GROUP_REASON_AIRPLANE_MODE_ON = 0x5;
    public static final int START_GROUP_REASON_SHUTDOWN = 0x6;
    public static final int START_GROUP_REASON_AP_FAILED = 0x7;
    public static final int START_GROUP_REASON_IP_FAILED = 0x8;

    public static final int JOIN_GROUP_REASON_USER_INITIATED_SUCCESS = 0x0;
    public static final int JOIN_GROUP_REASON_SYSTEM_STATE = 0x1;
    public static final int JOIN_GROUP_REASON_INVALID_TARGET = 0x2;
    public static final int JOIN_GROUP_REASON_GET_IP_FAILURE = 0x3;
    public static final int JOIN_GROUP_REASON_CONNECT_FAILURE = 0x4;
    public static final int JOIN_GROUP_REASON_WPA_FAILURE = 0x5;
    public static final int JOIN_GROUP_REASON_SHUTDOWN = 0x6;

    /**
     * Leave codes begin at 0xA and leave gaps (0xD, 0xF to 0x12, 0x15), so they never equal a
     * start or join code, which run from 0x0 to 0x8.
     */
    public static final int LEAVE_GROUP_REASON_USER_INITIATED = 0xA;
    public static final int LEAVE_GROUP_REASON_CONNECT_FAILURE = 0xB;
    public static final int LEAVE_GROUP_REASON_CONNECTION_CLOSED = 0xC;
    public static final int LEAVE_GROUP_REASON_MISS_HEART_BEAT = 0xE;
    public static final int LEAVE_GROUP_REASON_EVICTED = 0x13;
    public static final int LEAVE_GROUP_REASON_FAULT_RESET = 0x14;
    public static final int LEAVE_GROUP_REASON_AIRPLANE_MODE_ON = 0x16;
    public static final int LEAVE_GROUP_REASON_WIFI_DISCONNECTED = 0x17;
    public static final int LEAVE_GROUP_REASON_HOST_LOGOUT = 0x18;

    /**
     * Login responses start at 1. ValleRexCenter sends MANUAL_ACCEPTED, MANUAL_REJECTED and
     * EXCEEDED_REJECTED from its login filter, and it compares leave reasons against
     * MANUAL_REJECTED.
     */
    public static final int LOGIN_RESPONSE_REASON_AUTO_ACCEPTED = 0x1;
    public static final int LOGIN_RESPONSE_REASON_MANUAL_ACCEPTED = 0x2;
    public static final int LOGIN_RESPONSE_REASON_MANUAL_REJECTED = 0x3;
    public static final int LOGIN_RESPONSE_REASON_TIMED_OUT_REJECTED = 0x4;
    public static final int LOGIN_RESPONSE_REASON_EXCEEDED_REJECTED = 0x5;

}
