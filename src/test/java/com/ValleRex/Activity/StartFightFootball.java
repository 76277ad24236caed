package com.ValleRex.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brivanix.api.DmZapyaApiProxy;
import com.brivanix.library.plugin.service.client.DmPluginHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start under Robolectric, as Android and the host app start it: FightFootball, then GameActivity.
 * -Dargument: the host app's launch argument (JSON of isHost, host, clients); none starts the standalone mode.
 * -Dusers: the host app's group users, a JSON array (or a file holding it) of {imei, name, ip, avatar, local}.
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFightFootball {

    @Test
    public void start() throws Exception {
        String argument = System.getProperty("argument", "");
        String users = System.getProperty("users", "[]");
        if (new File(users).isFile()) {
            users = new String(Files.readAllBytes(new File(users).toPath()), "UTF-8");
        }
        JSONArray table = new JSONArray(users);
        for (int i = 0; i < table.length(); i++) {
            JSONObject user = table.getJSONObject(i);
            DmPluginHelper.addUser(user.getString("imei"), user.optString("name"), user.optString("ip"),
                    user.optString("avatar", null), user.optBoolean("local"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class);
        if (!argument.isEmpty()) {
            intent.putExtra("argument", argument);
        }
        Robolectric.buildActivity(GameActivity.class, intent).setup();

        if (!argument.isEmpty()) {
            while (!GameActivity.isReady()) {
                Thread.sleep(100);
            }
            System.out.println("amServer: " + GameActivity.amServer());
            System.out.println("isSingle: " + GameActivity.isSingle());
            print("local player", GameActivity.getLocalPlayerInfo());
            print("host player", GameActivity.getHostPlayerInfo());
            for (PlayerInfo player : GameActivity.getAllClientPlayerInfo()) {
                print("player", player);
            }
            return;
        }
        System.out.println("FightFootball runs in standalone mode; stop it with Ctrl-C");
        String shown = "";
        long last = System.nanoTime();
        while (true) {
            Thread.sleep(50);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last)); // the clock follows real time
            last = now;
            String state = DmZapyaApiProxy.isReady() ? "READY" : DmZapyaApiProxy.isStarted() ? "STARTED"
                    : DmZapyaApiProxy.isJoined() ? "JOINED" : DmZapyaApiProxy.isInit() ? "INIT" : "changing";
            if (!state.equals(shown)) {
                System.out.println("SDK state: " + state);
                shown = state;
            }
        }
    }

    private static void print(String what, PlayerInfo player) {
        System.out.println(what + ": " + (player == null ? "none" : "name " + player.playerName + ", ip " + player.playerIP
                + ", id " + player.playerID + ", avatar " + player.playerAvatarPath));
    }
}
