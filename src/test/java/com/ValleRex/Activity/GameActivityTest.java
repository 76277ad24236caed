/*
 * Robolectric tests of GameActivity: what startup builds and binds, how a host session turns
 * registered users and the JSON launch argument into an ordered player list with avatar files, and
 * how the static vibrator calls reach the shadow vibrator. Player state is read through static
 * methods. Readiness is polled rather than assumed once setup() returns.
 */
package com.ValleRex.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brivanix.library.plugin.service.client.DmPluginHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void appStartBuildsTheViewKeepsTheScreenOnAndBindsThePluginService() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof FightFootball);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The helper is a static field read by reflection, so renaming it or making it an instance
        // field breaks this check.
        Field helper = GameActivity.class.getDeclaredField("mDmPluginHelper");
        helper.setAccessible(true);
        assertTrue(((DmPluginHelper) helper.get(null)).isBound());
    }

    @Test
    public void hostAppSessionGivesPlayersOrderedByIpWithTheirAvatars() throws Exception {
        // The two avatars differ only in their last byte, so each file read back can be matched to
        // its own player.
        byte[] localAvatar = { (byte) 0x89, 'P', 'N', 'G', 1 };
        byte[] remoteAvatar = { (byte) 0x89, 'P', 'N', 'G', 2 };
        // Users left over from another test would otherwise join the player list.
        DmPluginHelper.clearUsers();
        DmPluginHelper.addUser("imei-host", "Host", "127.0.0.1", Base64.encodeToString(localAvatar, Base64.NO_WRAP), true);
        // This user has no avatar, and the player's avatar path is expected to be empty.
        DmPluginHelper.addUser("imei-plain", "Plain", "127.0.0.5", null, false);
        DmPluginHelper.addUser("imei-far", "Far", "127.0.0.12", Base64.encodeToString(remoteAvatar, Base64.NO_WRAP), false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("argument", "{\"isHost\":1,\"host\":\"127.0.0.1\",\"clients\":[\"127.0.0.5\",\"127.0.0.12\"]}");

        Robolectric.buildActivity(GameActivity.class, intent).setup();
        // Polls at most 100 times at 50 ms, about 5 s.
        for (int i = 0; i < 100 && !GameActivity.isReady(); i++) {
            Thread.sleep(50);
        }

        assertTrue(GameActivity.isReady());
        assertTrue(GameActivity.amServer());
        assertFalse(GameActivity.isSingle());
        PlayerInfo[] players = GameActivity.getAllClientPlayerInfo();
        assertEquals(3, players.length);
        String[] order = { players[0].playerName, players[1].playerName, players[2].playerName };
        assertArrayEquals(new String[] { "Host", "Plain", "Far" }, order);
        assertEquals("127.0.0.5", players[1].playerIP);
        assertEquals(3, players[2].playerID);
        // Avatars are given as Base64 and must be written out as files that hold the original
        // bytes.
        assertArrayEquals(localAvatar, Files.readAllBytes(new File(players[0].playerAvatarPath).toPath()));
        assertEquals("", players[1].playerAvatarPath);
        assertArrayEquals(remoteAvatar, Files.readAllBytes(new File(players[2].playerAvatarPath).toPath()));
        assertEquals("Host", GameActivity.getLocalPlayerInfo().playerName);
        // The local player is the user added with true, and it shares the avatar file of the first
        // entry.
        assertEquals(players[0].playerAvatarPath, GameActivity.getLocalPlayerInfo().playerAvatarPath);
        assertEquals("127.0.0.1", GameActivity.getHostPlayerInfo().playerIP);
    }

    @Test
    public void vibrationReachesTheVibrator() {
        Robolectric.buildActivity(GameActivity.class).setup();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        ShadowVibrator shadow = shadowOf(vibrator);

        GameActivity.startVibrator();
        assertTrue(shadow.isVibrating());
        // startVibrator plays a pattern rather than one pulse; vibrator() alone gives a single 500
        // ms pulse.
        assertArrayEquals(new long[] { 100, 10, 100, 1000 }, shadow.getPattern());
        GameActivity.stopVibrator();
        assertFalse(shadow.isVibrating());
        GameActivity.vibrator();
        assertEquals(500L, shadow.getMilliseconds());
    }
}
