/*
 * Exposes static native functions from the jni library. Loading the class loads that library and
 * stores the result of bytesFromJNI in the public keyBytes field.
 */
package com.brivanix.sdk.jni;

import android.content.Context;

public class DmLoader {

    public static byte[] keyBytes = null;

    public native static void aa(Context context);

    public native static byte[] bytesFromJNI();

    public native static String getSecret();

    public native static String getKey();

    public native static String getTencentSecret();

    public native static String getSinaSecret();

    static {
        System.loadLibrary("jni");
        keyBytes = bytesFromJNI();
    }
}
