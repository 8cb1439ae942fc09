/*
 * Tests for PluginTool, which unlike F1PluginTool is created with new and acts on an F1PluginTool
 * activity set up beforehand; setUp keeps that order and needs Init() to return true. Battery
 * values come from a sticky ACTION_BATTERY_CHANGED broadcast. Dialog buttons send commands that
 * are observed under the log tag "Unity". The asset tests rely on a data folder in the test assets
 * holding a.txt with "alpha" and b.txt with "beta".
 */
package com.lansarix.p1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Vibrator;
import android.text.format.Formatter;
import android.view.WindowManager;

import com.gartatec.f1.f1plugintool.F1PluginTool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The activity whose window, system services and started intents the tests inspect after
     * calling PluginTool.
     */
    private Activity activity;
    private PluginTool tool;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.setupActivity(F1PluginTool.class);
        tool = new PluginTool();
        assertTrue(tool.Init());
    }

    /**
     * Sends a sticky battery broadcast with temperature 315, level 2 of scale 3, and the given
     * status and health. It then idles the main looper so registered receivers run. Level 2 of 3
     * is 0.666, which gives the 66% checked below, and 315 divided by ten gives the 31.5 the
     * expected temperature text starts with.
     */
    private void battery(int status, int health) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315)
                .putExtra("level", 2).putExtra("scale", 3).putExtra("status", status).putExtra("health", health);
        app.sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void batteryComesFromTheStickyBroadcast() {
        // Before any battery broadcast, temperature and level are null, charging is false and
        // health is -1.
        assertNull(tool.GetBatTemperature());
        assertNull(tool.GetBatLevel());
        assertFalse(tool.GetBatIsCharge());
        assertEquals(-1, tool.GetBatHealth());

        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD);
        // A PluginTool initialised after the sticky broadcast exists picks up its values once the
        // looper idles.
        PluginTool later = new PluginTool();
        later.Init();
        ShadowLooper.idleMainLooper();
        assertEquals("31.5\u9229?", later.GetBatTemperature());
        assertEquals("66%", later.GetBatLevel());
        // A charging status gives true. Health GOOD is reported as 1 and, below, OVERHEAT as 2.
        assertTrue(later.GetBatIsCharge());
        assertEquals(1, later.GetBatHealth());

        // A later broadcast updates the same instance without another Init, so its receiver stays
        // registered.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT);
        assertFalse(later.GetBatIsCharge());
        assertEquals(2, later.GetBatHealth());
    }

    @Test
    public void assetChecks() throws IOException {
        // DataExist takes a folder name, while FileExist and CheckAssetsFileExist take a file
        // path; all three look inside the test assets.
        assertTrue(tool.DataExist("data"));
        assertFalse(tool.DataExist("none"));
        assertTrue(tool.FileExist("data/a.txt"));
        assertFalse(tool.FileExist("data/none.txt"));
        assertTrue(tool.CheckAssetsFileExist("data/b.txt"));
        assertFalse(tool.CheckAssetsFileExist("none.txt"));
    }

    @Test
    public void installApkAndOpenUrlStartViewers() {
        // This installer intent carries a plain file URI and FLAG_ACTIVITY_NEW_TASK, unlike
        // F1PluginTool's content URI.
        tool.InstallApk("/sdcard/game.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/game.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        tool.OpenUrl("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());
    }

    private static String read(File file) throws IOException {
        // Decodes with the platform default charset, which is enough for the plain words the
        // assets hold.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void copyAssetsCreatesDirAndReplacesFiles() throws IOException {
        File dir = new File(tmp.getRoot(), "out");
        // The out folder does not exist yet, so CopyAssets must create it.
        tool.CopyAssets("data", dir.getPath());
        assertEquals("alpha", read(new File(dir, "a.txt")));
        assertEquals("beta", read(new File(dir, "b.txt")));

        // The second copy must overwrite an edited file rather than skip it.
        Files.write(new File(dir, "a.txt").toPath(), "stale".getBytes());
        tool.CopyAssets("data", dir.getPath());
        assertEquals("alpha", read(new File(dir, "a.txt")));
    }

    @Test
    public void cpuInfoIsTheHardwareLines() throws IOException {
        StringBuilder expected = new StringBuilder();
        // Built from the real /proc/cpuinfo. Every line containing "hardware" in any letter case
        // adds its text after the first colon, joined with no separator and no trimming. Without
        // such lines the expected value is ""; if the file is missing, the test throws.
        for (String line : Files.readAllLines(new File("/proc/cpuinfo").toPath())) {
            if (line.toLowerCase().contains("hardware")) {
                expected.append(line.substring(line.indexOf(':') + 1));
            }
        }
        assertEquals(expected.toString(), tool.GetCpuInfo());
    }

    @Test
    public void packageAndVersionsComeFromTheManifest() {
        // The bundle id equals the package name; version name 1.0 and version code 1 come from the
        // manifest.
        assertEquals("com.gartatec.f1", tool.GetPackageName());
        assertEquals("com.gartatec.f1", tool.GetBundleId());
        assertEquals("1.0", tool.GetBundleVersion());
        assertEquals(1, tool.GetBundleVersionCode());
    }

    @Test
    public void storageFollowsTheSdCardState() {
        String sd = Environment.getExternalStorageDirectory().getPath();
        // The last number registered is the available block count, and with 4096-byte blocks it
        // gives the free sizes checked below. GetSysPath is called here before its value is
        // asserted, so the stats land on whatever path it returns.
        ShadowStatFs.registerStats(sd, 2000, 1500, 1000);
        ShadowStatFs.registerStats(tool.GetSysPath(), 900, 600, 300);
        assertEquals(Environment.getRootDirectory().getPath(), tool.GetSysPath());

        // When the card is mounted, the SD path and all three size calls use its 1000 available
        // blocks, 4,096,000 bytes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(sd, tool.GetSDCardPath());
        assertEquals(1000L * 4096, tool.GetSDFreeSize(sd));
        assertEquals(1000L * 4096, tool.GetFreeSize());
        assertEquals(1000L * 4096, tool.GetInstallAssetsSDCardSize());

        // When the card is removed, the SD path is null, the free size falls back to the system
        // path's 300 blocks (1,228,800 bytes), and the install size is 0.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(tool.GetSDCardPath());
        assertEquals(300L * 4096, tool.GetFreeSize());
        assertEquals(0, tool.GetInstallAssetsSDCardSize());
    }

    @Test
    public void copyStepByStep() throws IOException {
        // BeginCopyDataFiles lists the files under the folder and returns their count. Names are
        // read by index, and an index past the end gives "" rather than throwing.
        assertEquals(2, tool.BeginCopyDataFiles("data"));
        assertEquals("data/a.txt", tool.GetNeedCopyFileName(0));
        assertEquals("data/b.txt", tool.GetNeedCopyFileName(1));
        assertEquals("", tool.GetNeedCopyFileName(2));

        File out = new File(tmp.getRoot(), "x/y/file.txt");
        // CopyAFile creates the missing x/y folders, and the second call overwrites the same
        // target.
        tool.CopyAFile("data/a.txt", out.getPath());
        assertEquals("alpha", read(out));
        tool.CopyAFile("data/b.txt", out.getPath());
        assertEquals("beta", read(out));

        // EndCopyDataFiles clears the list, so index 0 then gives "", and a new Begin fills it
        // again.
        tool.EndCopyDataFiles();
        assertEquals("", tool.GetNeedCopyFileName(0));
        assertEquals(2, tool.BeginCopyDataFiles("data"));

        int count = tool.BeginCopyDataFiles("");
        assertEquals("", tool.GetNeedCopyFileName(count));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(tool.GetNeedCopyFileName(i));
        }
        assertTrue(names.contains("data/a.txt"));
    }

    @Test
    public void copyAllFilesCopiesEachFileToItsPathTwice() throws IOException {
        // The destination ends with a slash because each file lands at the destination string
        // followed by its asset path, for example <root>/data/a.txt.
        String des = tmp.getRoot().getPath() + "/";
        for (int run = 0; run < 2; run++) {
            tool.CopyAllFiles("data", des);
            assertEquals("alpha", read(new File(des + "data/a.txt")));
            assertEquals("beta", read(new File(des + "data/b.txt")));
            // Deleting b.txt means the second run must recreate it inside a folder that already
            // exists.
            new File(des + "data/b.txt").delete();
        }
    }

    @Test
    public void copyIntoFileWritesTheAsset() throws IOException {
        File out = tmp.newFile();
        // The test opens the stream and the try block closes it after the call; the asset's bytes
        // must be all that was written.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            tool.CopyIntoFile("data/b.txt", stream);
        }
        assertEquals("beta", read(out));
    }

    @Test
    public void clipboardTextRoundTrips() {
        // An empty clipboard reads as "". The main looper is idled before reading back, which
        // allows for the copy being queued on the main thread.
        assertEquals("", tool.GetTextFromClipboard());
        tool.CopyTextToClipboard("code-42");
        ShadowLooper.idleMainLooper();
        assertEquals("code-42", tool.GetTextFromClipboard());
    }

    @Test
    public void hitHardVibrates() {
        // The default shadowed device must report a vibrator before HitHard is expected to start
        // one.
        assertTrue(tool.HasViberator());
        tool.HitHard();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void enableLockScreenKeepsScreenOn() {
        // The expected effect is FLAG_KEEP_SCREEN_ON on the activity's window.
        tool.EnableLockScreen();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void memoryComesFromMemoryInfo() {
        // GetMemInfo returns a fixed label followed by availMem. The other two format the byte
        // counts with the platform Formatter, so their text depends on the activity's locale.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 1_500_000_000L;
        info.totalMem = 4_000_000_000L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals("memInfo.availMem = 1500000000", tool.GetMemInfo());
        assertEquals(Formatter.formatFileSize(activity, 1_500_000_000L), tool.GetAvailMemory());
        assertEquals(Formatter.formatFileSize(activity, 4_000_000_000L), tool.GetTotalMemory());
    }

    /**
     * Sets the private type name by reflection so that it matches the given type, for example
     * "WIFI" for TYPE_WIFI.
     */
    private static NetworkInfo network(int type, String name, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void netStates() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTING);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.CONNECTED);
        NetworkInfo none = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // GetNetState gives 1 when Wi-Fi is connecting or connected, 2 when only mobile is
        // connected, and 3 when neither is, including when the mobile entry is null.
        assertEquals(1, tool.GetNetState());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.DISCONNECTED));
        assertEquals(2, tool.GetNetState());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, none);
        assertEquals(3, tool.GetNetState());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(3, tool.GetNetState());

        // GetAllNetState looks only at the active network: Wi-Fi gives 1, mobile 2, Ethernet 3,
        // and a disconnected active network 0.
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED));
        assertEquals(1, tool.GetAllNetState());
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        assertEquals(2, tool.GetAllNetState());
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, "ETHERNET", NetworkInfo.State.CONNECTED));
        assertEquals(3, tool.GetAllNetState());
        shadowOf(connectivity).setActiveNetworkInfo(none);
        assertEquals(0, tool.GetAllNetState());
    }

    /**
     * Returns null when nothing has been sent to Unity yet.
     */
    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void messShowsAndSendsItsCommand() {
        // The command has the form object:method:argument, and the positive button sends it as
        // object.method(argument).
        tool.Mess("Update", "A new version is ready", "OK", "Obj:Method:arg");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is ready", shadowOf(dialog).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Obj.Method(arg)", lastUnityMessage());

        // With no third part, the method is called with an empty argument.
        tool.Mess("t", "m", "OK", "Obj:Other");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Obj.Other()", lastUnityMessage());

        // A null command must add no "Unity" log entry, which the unchanged count shows.
        int sent = ShadowLog.getLogsForTag("Unity").size();
        tool.Mess("t", "m", "OK", null);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(sent, ShadowLog.getLogsForTag("Unity").size());
    }

    @Test
    public void messDoubleButtonSendsEachButtonsCommand() {
        // Each button sends its own command. The dialog is shown again before the second click
        // because clicking a button dismisses it.
        tool.MessDoubleButton("t", "m", "Yes", "No", "Game:Accept:1", "Game:Refuse:2");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Game.Accept(1)", lastUnityMessage());
        tool.MessDoubleButton("t", "m", "Yes", "No", "Game:Accept:1", "Game:Refuse:2");
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Game.Refuse(2)", lastUnityMessage());
    }

    @Test
    public void progressDialogShowsThenCancels() throws InterruptedException {
        tool.ShowProgressDialog("Loading", "Please wait");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tool.CancleProgressDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The second pair runs on a plain thread, as calls from the Unity side would. The looper
        // is idled before checking, since the calls may be handed to the main thread, and no
        // dialog may still be showing, so the cancel must take effect after the show.
        Thread unity = new Thread(() -> {
            tool.ShowProgressDialog("Loading", "again");
            tool.CancleProgressDialog();
        });
        unity.start();
        unity.join();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void isLinekongWhileItsPackageIsInstalled() {
        // Expected to be true only once a package with this exact name is installed.
        assertFalse(tool.IsLinekong());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.lk.arthur";
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(tool.IsLinekong());
    }

    @Test
    public void brightness() {
        ContentResolver resolver = activity.getContentResolver();
        tool.startAutoBrightness();
        assertTrue(tool.isAutoBrightness());
        // setBrightness changes only the window: 128 gives 128/255, about 0.502, and auto mode
        // stays on.
        tool.setBrightness(128);
        ShadowLooper.idleMainLooper();
        assertEquals(128f / 255f, activity.getWindow().getAttributes().screenBrightness, 1e-6f);
        assertTrue(tool.isAutoBrightness());

        tool.stopAutoBrightness();
        assertFalse(tool.isAutoBrightness());
        // saveBrightness writes 77 through the resolver and getScreenBrightness reads it back.
        // resetBrightness then sets the window to -1, which lets the system setting apply again.
        tool.saveBrightness(resolver, 77);
        assertEquals(77, tool.getScreenBrightness());
        tool.resetBrightness();
        ShadowLooper.idleMainLooper();
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void volumeIsTheMusicStreams() {
        // Volume is written and read on STREAM_MUSIC.
        tool.setVolume(5);
        assertEquals(5, activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, tool.getVolume());
    }

    /** What the machine gives for a cpufreq file: max and min are read through /system/bin/cat. */
    private static String freq(String name, boolean throughCat) throws IOException {
        // Without an executable cat, max and min are expected to give "N/A". With cat but an
        // unreadable file, they give an empty string. The current frequency is read directly and
        // gives "N/A" when unreadable.
        File file = new File("/sys/devices/system/cpu/cpu0/cpufreq/" + name);
        if (throughCat && !new File("/system/bin/cat").canExecute()) {
            return "N/A";
        }
        if (!file.canRead()) {
            return throughCat ? "" : "N/A";
        }
        return Files.readAllLines(file.toPath()).get(0).trim();
    }

    @Test
    public void cpuFrequenciesOrNotAvailable() throws IOException {
        assertEquals(freq("cpuinfo_max_freq", true), tool.getMaxCpuFreq());
        assertEquals(freq("cpuinfo_min_freq", true), tool.getMinCpuFreq());
        assertEquals(freq("scaling_cur_freq", false), tool.getCurCpuFreq());
    }

    @Test
    public void savePhoto2AlbumWritesJpegAndScansIt() throws IOException {
        // An empty path and a file that does not decode as an image both return false.
        assertFalse(tool.savePhoto2Album(""));
        File text = tmp.newFile("note.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        assertFalse(tool.savePhoto2Album(text.getPath()));

        File png = tmp.newFile("shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A valid 8x8 PNG must be saved as a single .jpg in ExampleStudio under external storage,
        // and the last broadcast must ask the media scanner to index that file.
        assertTrue(tool.savePhoto2Album(png.getPath()));
        // listFiles returns null if the folder was never created, so the next line would fail with
        // a NullPointerException rather than an assertion.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "ExampleStudio").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }
}
