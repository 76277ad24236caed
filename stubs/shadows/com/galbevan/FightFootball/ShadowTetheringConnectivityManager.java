// Stand-in for the device's tethering service, which Robolectric does not simulate: ConnectivityManager.isTetheringSupported
// asks TetheringManager, which waits for that service on the fake clock and so never returns. This device supports tethering.
// Registered in robolectric.properties, so every test and the start run use it.
package com.galbevan.FightFootball;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowTetheringConnectivityManager extends ShadowConnectivityManager {

    @Implementation
    protected boolean isTetheringSupported() {
        return true;
    }
}
