/*
 * Keeps a single class-wide trace: start resets name, info, result and steps, later calls fill
 * them in, and finish logs them together. All methods lock the class, so steps added from
 * different threads never interleave inside an entry. The state is kept even when DEBUG is off;
 * only the logging depends on it.
 */
package com.brivanix.sdk.core;

import com.brivanix.sdk.common.log.DmLogger;
import com.brivanix.sdk.config.AppConfig;

/**
 * Diagnostic trace of the group start and join attempts (name, info, steps, result code), logged when DEBUG.
 */
public class AppTrace {
    private static final String TAG = "AppTrace";

    private static String name;
    private static String info;
    private static String result;
    private static final StringBuilder steps = new StringBuilder();

    public static synchronized void start(String traceName) {
        name = traceName;
        info = null;
        result = null;
        steps.setLength(0);
        if (AppConfig.DEBUG) {
            DmLogger.debug(TAG, "start " + name);
        }
    }

    public static synchronized void addInfo(String text) {
        // Replaces any earlier info rather than appending to it.
        info = text;
    }

    public static synchronized void clearSteps() {
        steps.setLength(0);
    }

    public static synchronized void addStep(String step) {
        // Steps are comma-joined; for example, "a" then "b" gives "a,b".
        if (steps.length() > 0) {
            steps.append(',');
        }
        steps.append(step);
        if (AppConfig.DEBUG) {
            DmLogger.debug(TAG, name + ": " + step);
        }
    }

    public static synchronized void setResult(String code) {
        result = code;
        if (AppConfig.DEBUG) {
            DmLogger.debug(TAG, name + " result=" + result);
        }
    }

    public static synchronized void finish() {
        if (AppConfig.DEBUG) {
            DmLogger.debug(TAG, name + " [" + info + "] result=" + result + " steps=" + steps);
        }
    }
}
