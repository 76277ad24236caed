/*
 * Cocos2d-x activity whose static methods let native code read multiplayer state, player details
 * and avatar file paths. When it is launched with an "argument" JSON extra, a background thread
 * waits for DmPluginHelper to bind and parses the host and client IPs. That thread then writes the
 * avatars as PNG files under a ValleRex folder on external storage, builds the player table, and
 * sets bIsReady last. Player data read before isReady() returns true may therefore be incomplete.
 * Without that extra, a ValleRexCenter is created instead. All state sits in static fields shared
 * by the activity, the loader thread and the static accessors.
 */
package com.ValleRex.Activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.avos.avoscloud.AVAnalytics;
import com.brivanix.library.plugin.service.client.DmPluginHelper;
import com.umeng.mobclickcpp.MobClickCppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Cocos2dxActivity {
    /**
     * Created in onCreate and used by every player and avatar method, so those methods rely on
     * onCreate having run first.
     */
    private static DmPluginHelper mDmPluginHelper = null;
    private static Vibrator mVibrator = null;
    static {
        System.loadLibrary("cocos2dcpp");
    }
    /**
     * Current activity, kept only as the context for analytics events.
     */
    private static GameActivity mThis = null;
    private static ValleRexCenter mGameCenter = null;
    String arg;
    /**
     * Holds "isHost" (1 means host), "host" (an IP) and "clients" (an array of IPs); null until
     * the loader thread parses the launch argument.
     */
    static JSONObject argumentJson = null;//新建JSON对象
    /**
     * Player table keyed by IP and filled once by initAllPlayerInfo; getPlayerInfo hands out the
     * stored objects themselves.
     */
    private static Map<String, PlayerInfo> allPlayerInfoMap = new HashMap<String, PlayerInfo>();

    int sessionId = 10;

    /**
     * Set only when the parsed isHost equals 1; a parse failure leaves it false.
     */
    private static boolean iamserver = false;
    /**
     * Becomes false once a "clients" array parses; getJSONArray throws when the key is missing, so
     * the null check never sees null.
     */
    private static boolean bIsSingle = true;
    /**
     * Raised only as the last step of the loader thread.
     */
    private static boolean bIsReady = false;
    /**
     * Makes initAllPlayerInfo run at most once, even if that run stopped early.
     */
    private static boolean isInit = false;
    /**
     * True only when an "argument" extra was present; otherwise getLocalPlayerInfo returns an
     * empty PlayerInfo.
     */
    private static boolean isOpenZapya = false;

    private static String localHead = "localAvatar.png";
    private static String remoteHead = "remoteAvatar.png";

    /**
     * Only when these flags are true does getHeadFolderFile return a File, so a false flag makes
     * the path getters return "".
     */
    private static boolean isHaveLocalHead = false;
    private static boolean isHaveRemoteHead = false;

    /**
     * Reads this package's signing certificates and kills the process if any certificate's char
     * string lacks the embedded fragment. An exception during the lookup is only printed, so the
     * process keeps running.
     */
    private void verifySignature() {
        String trustSignature = "3082035130820239a003020102020445e69799300d06092a864886f70d0101";
        PackageInfo info;
        try {
            info = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                String s = signature.toCharsString();
                if (!s.contains(trustSignature)) {
                    Process.killProcess(Process.myPid());
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobClickCppHelper.init(this);
        // Fetched here because the static vibration methods dereference mVibrator without a null
        // check.
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mThis = this;
        Log.d("GameActivity", "onCreate onCreate onCreate ");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Binding completes asynchronously, so nothing here may call the plugin until isBound()
        // turns true.
        mDmPluginHelper = new DmPluginHelper(sessionId);
        mDmPluginHelper.bindService(getApplicationContext());
        arg = getIntent().getStringExtra("argument");
        if (arg != null)//由平台启动时带有参数
        {
            isOpenZapya = true;
            // Runs off the UI thread because it blocks until the service binds and then does IPC
            // and file writes.
            new Thread() {
                @Override
                public void run() {
                    // Polls every 100 ms with no timeout; interrupts are swallowed and polling
                    // continues.
                    while (!mDmPluginHelper.isBound()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    try {
                        argumentJson = new JSONObject(arg);
                        Log.e("GameActivity", "111111111");
                        // A missing "isHost" or "clients" key throws and jumps to the catch,
                        // leaving iamserver false and bIsSingle true.
                        int isHost = argumentJson.getInt("isHost");
                        Log.e("GameActivity", "2222222");
                        JSONArray client = argumentJson.getJSONArray("clients");
                        Log.e("GameActivity", "333333333" + "  client json data: " + client);
                        if (client != null) {
                            bIsSingle = false;
                        }
                        Log.e("GameActivity", "4444444444");
                        iamserver = (isHost == 1);
                        // An IOException from this avatar write also lands in the generic catch,
                        // after iamserver is already set.
                        getLocalHead();
                        Log.e("GameActivity", "55555555");
                        Log.e("GameActivity", "66666666");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("GameActivity", "onCreate  : " + e.toString());
                    }

                    try {
                        getLocalHead();

                        // The peer lookup reads IPs from argumentJson, so it is attempted only in
                        // multiplayer.
                        if (!bIsSingle)
                            getRemoteHead();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The table is built before bIsReady is set, so a true isReady() means
                    // initialisation has finished or given up.
                    getAllClientPlayerInfo();
                    bIsReady = true;
                }
            }.start();
        }
        // Runs on every launch, after the loader thread has already started.
        verifySignature();
        if (arg == null)//not launched by the host app: the game runs its own hotspot group
        {
            mGameCenter = new ValleRexCenter();
            mGameCenter.initGameCenter(this, new ValleRexCenterProtocol());
        }
    }

    public static ValleRexCenter getGameCenter() {
        return mGameCenter;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // RGB565 colour with no alpha channel, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    /**
     * A null or empty base64 string clears isHaveLocalHead, and so does a RemoteException, which
     * leaves b64 null; an older localAvatar.png on disk is then left in place.
     */
    public void getLocalHead() throws IOException {
        String b64 = null;
        try {
            b64 = mDmPluginHelper.getLocalAvatar();
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e("GameActivity", "getLocalHead b64 " + e.toString());
        }
        Log.d("GameActivity", "Local b64 : " + (b64 == null ? 0 : b64.length()));
        if (null == b64 || 0 == b64.length()) {
            isHaveLocalHead = false;
        } else {
            Log.d("GameActivity", "isHaveLocalHead : true");
            // NO_WRAP matches base64 sent as a single line without line breaks.
            byte[] buf = Base64.decode(b64, Base64.NO_WRAP);

            // The flag must be true before getHeadFolderFile is called, since a false flag makes
            // it return null.
            isHaveLocalHead = true;
            FileOutputStream stream = new FileOutputStream(getHeadFolderFile(localHead, isHaveLocalHead));
            try {
                stream.write(buf);
            } finally {
                stream.close();
            }
        }
    }

    /**
     * Picks one peer: the host uses the first client IP and a client uses the host IP. It maps
     * that IP to an IMEI and fetches that player's avatar into remoteAvatar.png.
     */
    public void getRemoteHead() throws IOException {
        String b64 = null;
        // If reading the JSON fails, this "" is still passed to getImeiByIp.
        String anotherip = "";

        try {
            if (iamserver) {
                // Only index 0 is read, so with several clients the host fetches just the first
                // client's avatar here.
                anotherip = argumentJson.getJSONArray("clients").getString(0);
            } else {
                anotherip = argumentJson.getString("host");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            b64 = mDmPluginHelper.getRemoteAvatar(mDmPluginHelper.getImeiByIp(anotherip));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (null == b64 || 0 == b64.length()) {
            isHaveRemoteHead = false;
        } else {
            byte[] buf = Base64.decode(b64, Base64.NO_WRAP);

            isHaveRemoteHead = true;
            FileOutputStream stream = new FileOutputStream(getHeadFolderFile(remoteHead, isHaveRemoteHead));
            try {
                stream.write(buf);
            } finally {
                stream.close();
            }
        }
    }

    /**
     * Per-player variant that writes <imei>.png. It sets the shared isHaveRemoteHead flag, so the
     * latest call decides whether getRemoteHeadPath(imei) returns a path for every IMEI.
     */
    public static void getRemoteHead(String imei) throws IOException {
        String b64 = null;
        try {
            b64 = mDmPluginHelper.getRemoteAvatar(imei);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (null == b64 || 0 == b64.length()) {
            isHaveRemoteHead = false;
        } else {
            byte[] buf = Base64.decode(b64, Base64.NO_WRAP);

            isHaveRemoteHead = true;
            FileOutputStream stream = new FileOutputStream(getHeadFolderFile(imei + ".png", true));
            try {
                stream.write(buf);
            } finally {
                stream.close();
            }
        }
    }

    public static boolean isReady() {
        return bIsReady;
    }

    public static void unBindService() {
        Log.e("cocos2dx ff ", "unbindService");
    }

    public static void startVibrator() {
        // Cancels first so a vibration already running does not overlap the new pattern.
        mVibrator.cancel();
        // Waits 100 ms, vibrates 10 ms, pauses 100 ms, then vibrates 1000 ms; a repeat index of -1
        // plays it once.
        long[] pattern = { 100, 10, 100, 1000 }; // 停止 开启 停止 开启
        mVibrator.vibrate(pattern, -1);
    }

    public static void stopVibrator() {
        mVibrator.cancel();
    }

    public static boolean amServer() {
        return iamserver;
    }

    public static boolean isSingle() {
        return bIsSingle;
    }

    /**
     * Returns "" when there is no local avatar; when there is one, the path is built without
     * checking that the file exists.
     */
    public static String getLocalHeadPath() {
        String path = "";
        File localHeadFile = getHeadFolderFile(localHead, isHaveLocalHead);
        if (localHeadFile != null) {
            Log.d("GameActivity", "local avatar dir " + localHeadFile.getPath());
            path = localHeadFile.getPath();
        } else {
            Log.d("GameActivity", "getLocalHeadPath error");
        }
        return path;
    }

    public static String getRemoteHeadPath() {
        String path = "";
        File remoteHeadFile = getHeadFolderFile(remoteHead, isHaveRemoteHead);
        if (remoteHeadFile != null) {
            path = remoteHeadFile.getPath();
        } else {
            Log.d("GameActivity", "getRemoteHeadPath error");
        }
        return path;
    }

    public static String getRemoteHeadPath(String imei) {
        String path = "";
        // Uses the shared remote flag rather than one per IMEI, and never checks that <imei>.png
        // exists.
        File remoteHeadFile = getHeadFolderFile(imei + ".png", isHaveRemoteHead);
        if (remoteHeadFile != null) {
            path = remoteHeadFile.getPath();
        }
        return path;
    }

    private static File getHeadFolderFile(String file, boolean hasHead) {
        File target = null;
        if (hasHead) {
            String folderName = "ValleRex";

            target = new File(Environment.getExternalStorageDirectory() + "/" + folderName);
            if (!target.exists()) {
                target.mkdir();
            }
            Log.d("GameActivity", "dir dir " + target.getPath());
            Log.d("GameActivity", "mkdir  " + target.exists());
            target = new File(target, file);
        }
        return target;
    }

    /**
     * In single mode only the name is filled in. In multiplayer the table entry for the local IP
     * replaces the new object, so setting the avatar path below changes that shared entry.
     */
    public static PlayerInfo getLocalPlayerInfo() {
        PlayerInfo pi = new PlayerInfo();
        if (isOpenZapya) {
            try {
                String localImei = mDmPluginHelper.getLocalUser();
                if (bIsSingle) {
                    pi.playerName = mDmPluginHelper.getNameByImei(localImei);
                } else {
                    String ip = mDmPluginHelper.getIpByImei(localImei);
                    Log.d("GameActivity", "local : " + ip + " " + localImei);
                    pi = getPlayerInfo(ip);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            pi.playerAvatarPath = getLocalHeadPath();
        }

        return pi;
    }

    /**
     * Returns the table entry for the "host" IP, or null if the table lacks it; a JSONException
     * leaves an empty PlayerInfo.
     */
    public static PlayerInfo getHostPlayerInfo() {
        PlayerInfo hpi = new PlayerInfo();
        try {
            String hostIP = argumentJson.getString("host");
            hpi = getPlayerInfo(hostIP);
            Log.d("GameActivity", "host playerInfo ip : " + hostIP);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hpi;
    }

    private static int getIPNum(String ip) {
        int num = 0;
        for (int i = ip.length() - 1; i > 0; i--) {
            String c = ip.substring(i, i + 1);
            if (c.equals(".")) {
                String strnum = ip.substring(i + 1).trim();
                num = Integer.parseInt(strnum);
                break;
            }
        }
        return num;
    }

    /**
     * Builds the table on the first call, then returns the players sorted by the last IP octet,
     * with IDs from 1 upward.
     */
    public static PlayerInfo[] getAllClientPlayerInfo() {
        if (!isInit) {
            initAllPlayerInfo();
            isInit = true;
        }

        Log.d("GameActivity", "getAllClientPlayerInfo  getAllClientPlayerInfo  getAllClientPlayerInfo");
        // 按IP最后一段从小到大排序
        List<PlayerInfo> list = new ArrayList<PlayerInfo>();
        Set<String> allIp = allPlayerInfoMap.keySet();
        for (String ip : allIp) {
            Log.d("GameActivity", "getAllClientPlayerInfo  1111111  " + ip);
            PlayerInfo pi = allPlayerInfoMap.get(ip);
            int ipNum = getIPNum(ip);

            // Insertion sort: each player goes in front of the first entry with a larger octet,
            // and ties go after existing entries in HashMap iteration order. For example, keys
            // ending .9, .1 and .5 come out as 1, 5, 9.
            if (list.size() > 0) {
                boolean isAdd = false;
                for (int i = 0; i < list.size(); i++) {
                    Log.d("GameActivity", "getAllClientPlayerInfo  222222222222  i = " + i);
                    PlayerInfo p = list.get(i);
                    int num = getIPNum(p.playerIP);
                    if (ipNum < num) {
                        list.add(i, pi);
                        isAdd = true;
                        break;
                    }
                }
                if (!isAdd) {
                    list.add(pi);
                }
            } else {
                list.add(pi);
            }
        }
        Log.d("GameActivity", "list num : " + list.size());
        PlayerInfo[] pis = new PlayerInfo[list.size()];
        pis = list.toArray(pis);
        for (int i = 0; i < pis.length; i++) {
            // IDs are written into the shared table objects, so every call renumbers the same
            // instances.
            pis[i].playerID = i + 1;
            Log.d("GameActivity", "order  " + i + "  " + pis[i].playerIP + " , id : " + pis[i].playerID);
        }

        return pis;
    }

    //按IP初始化所有玩家信息
    private static void initAllPlayerInfo() {
        // Gathers the host IP and each client IP, then asks the plugin for each one's IMEI and
        // name. A RemoteException or JSONException ends the loop, leaving only the entries added
        // so far.
        try {
            List<String> allIp = new ArrayList<String>();
            String hostIP = argumentJson.getString("host");
            allIp.add(hostIP);
            Log.d("GameActivity", "host  " + hostIP);
            JSONArray client = argumentJson.getJSONArray("clients");
            for (int i = 0; i < client.length(); i++) {
                String ip = client.getString(i);
                allIp.add(ip);
                Log.d("GameActivity", "cleints  i = " + i + " ip = " + ip);
            }

            Log.d("GameActivity", "allIP num = " + allIp.size());
            String localImei = mDmPluginHelper.getLocalUser();
            for (int i = 0; i < allIp.size(); i++) {
                Log.d("GameActivity", "init i = " + i);
                String ip = allIp.get(i);
                Log.d("GameActivity", "init i = " + i + "  ip = " + ip);
                String imei = mDmPluginHelper.getImeiByIp(ip);
                Log.d("GameActivity", "init i = " + i + "  imei = " + imei);
                PlayerInfo pi = new PlayerInfo();
                pi.playerName = mDmPluginHelper.getNameByImei(imei);
                Log.d("GameActivity", "init i = " + i + "  playerName = " + pi.playerName);
                pi.playerIP = ip;
                // The local player is recognised by IMEI, not IP, and reuses localAvatar.png
                // instead of fetching again.
                if (localImei.equals(imei)) {
                    pi.playerAvatarPath = getLocalHeadPath();
                } else {
                    try {
                        getRemoteHead(imei);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pi.playerAvatarPath = getRemoteHeadPath(imei);
                }
                Log.d("GameActivity", "init i = " + i + "  playerAvatarPath = " + pi.playerAvatarPath);

                // Keyed by IP, so an IP listed twice keeps only its last entry.
                allPlayerInfoMap.put(pi.playerIP, pi);
                Log.d("GameActivity", "init i = " + i + ", name = " + pi.playerName + ", ip = " + pi.playerIP
                                      + " , imei = " + imei);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored object itself, or null for an IP not in the table.
     */
    private static PlayerInfo getPlayerInfo(String ip) {
        PlayerInfo pi = allPlayerInfoMap.get(ip);
        if (pi != null) {
            Log.d("GameActivity", "playerInfo : " + pi.playerName + "  " + pi.playerIP);
        } else {
            Log.d("GameActivity", "playerInfo is null");
        }

        return pi;
    }

    public static void vibrator() {
        // A single 500 ms buzz that, unlike startVibrator, does not cancel a vibration already
        // running.
        mVibrator.vibrate(500L);
    }

    private static void sendEvent(String id, String label) {
        // mThis is null until onCreate runs, so this relies on the activity having been created.
        AVAnalytics.onEvent(mThis, id, label);
        Log.d("eventtest", "eventtest2 test initAllDmUserHandle    " + id + "     " + mThis);
    }
}
