/*
 * Checks under Robolectric that copies of one user count as one entry in a HashSet. The copies are
 * a profile rebuilt from its JSON text, the handles made from both profiles, and a WLAN user read
 * back from a Parcel. It also checks that adding a handle to DmUserHandleManager a second time
 * leaves one entry at the end of the list.
 */
package com.brivanix.sdk.user.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.brivanix.api.DmApiConfig;
import com.brivanix.sdk.user.client.DmUserHandle.MEMBER_ROLE;
import com.brivanix.sdk.user.client.DmUserHandle.MEMBER_TYPE;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Users of one device, as profiles, handles and WLAN users, in hashed collections, parcels and the user list. */
@RunWith(RobolectricTestRunner.class)
public class DmUserTest {

    @Test
    public void copiesOfOneUserAreOneHashEntry() throws Exception {
        DmApiConfig.setContext(RuntimeEnvironment.getApplication());
        DmApiConfig.setDeviceId("imei-1");
        DmBaseProfile profile = new DmBaseProfile("Me");
        // The copy is parsed from profile.toString(), so toString must produce text that
        // JSONObject accepts.
        DmBaseProfile copy = new DmBaseProfile(new JSONObject(profile.toString()));
        assertEquals(1, new HashSet<>(Arrays.asList(profile, copy)).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new DmUserHandle(profile), new DmUserHandle(copy))).size());

        // a WLAN user made from a profile has no IP yet
        DmWlanUser user = new DmWlanUser(profile);
        Parcel parcel = Parcel.obtain();
        user.writeToParcel(parcel, 0);
        // The read must start from the beginning, so the position is rewound after writing.
        parcel.setDataPosition(0);
        DmWlanUser back = DmWlanUser.CREATOR.createFromParcel(parcel);
        // The parcel is released only after createFromParcel has read everything from it.
        parcel.recycle();
        assertEquals("Me", back.nick);
        assertEquals(user.pkgName, back.pkgName);
        assertNull(back.ip);
        assertEquals(1, new HashSet<>(Arrays.asList(user, back)).size());
    }

    @Test
    public void addingAUserAgainMovesItToTheEnd() {
        DmApiConfig.setDeviceId("imei-a");
        DmUserHandle a = new DmUserHandle("A", "127.0.0.2", MEMBER_TYPE.CLIENT, MEMBER_ROLE.OTHER);
        DmApiConfig.setDeviceId("imei-b");
        DmUserHandle b = new DmUserHandle("B", "127.0.0.3", MEMBER_TYPE.CLIENT, MEMBER_ROLE.OTHER);
        DmUserHandleManager users = new DmUserHandleManager();
        users.addUser(a);
        users.addUser(b);
        // The expected order b, a shows that this second add removes a's earlier entry.
        users.addUser(a);
        assertEquals(Arrays.asList(b, a), users.getUsers());
    }
}
