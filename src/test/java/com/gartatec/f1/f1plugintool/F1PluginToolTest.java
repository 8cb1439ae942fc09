/*
 * Unit tests for F1PluginTool, run under Robolectric, each starting from a freshly set-up activity
 * whose Init() must return true. A test changes one shadowed system service, such as telephony,
 * the activity manager, the package manager, the vibrator, the clipboard, connectivity, Wi-Fi or
 * the media store. It then checks what the plug-in method reports from that service. Started
 * activities and permission requests are read back, in the order they were made, through the
 * ShadowActivity kept in setUp.
 */
package com.gartatec.f1.f1plugintool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class F1PluginToolTest {
    /**
     * Gives createDirectoryIfNeededMakesNestedFolders a fresh root folder that JUnit deletes after
     * the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private F1PluginTool tool;
    private ShadowActivity activity;

    /** Public, as the listener looks its levels up by reflection. */
    public static class Signal extends SignalStrength {
        /**
         * Returned unchanged by the overrides, so a test can set the LTE and GSM levels
         * independently.
         */
        private final int lte, gsm;

        public Signal(int lte, int gsm) {
            this.lte = lte;
            this.gsm = gsm;
        }

        @Override
        public int getLteLevel() {
            return lte;
        }

        @Override
        public int getGsmLevel() {
            return gsm;
        }
    }

    @Before
    public void setUp() {
        tool = Robolectric.setupActivity(F1PluginTool.class);
        activity = shadowOf(tool);
        assertTrue(tool.Init());
    }

    @Test
    public void launchRegistersSignalListener() {
        TelephonyManager telephony = tool.getSystemService(TelephonyManager.class);
        // The shadow hands the new strength to listeners registered on this TelephonyManager; the
        // test registers none itself, so the listener must have been added while the activity
        // launched.
        shadowOf(telephony).setSignalStrength(new Signal(3, 1));
        assertEquals(3, tool.getLteLevel());
        // With the LTE level at 0 the expected result is the GSM level, 2, while a non-zero LTE
        // level of 3 is returned as is.
        shadowOf(telephony).setSignalStrength(new Signal(0, 2));
        assertEquals(2, tool.getLteLevel());
    }

    @Test
    public void isRunningMatchesServicesThenProcesses() {
        ActivityManager am = tool.getSystemService(ActivityManager.class);
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("com.x", "com.x.DownloadService");
        shadowOf(am).setServices(List.of(service));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.other.game";
        shadowOf(am).setProcesses(List.of(process));

        // With the flag true, a name matches only when it equals the full service class name or
        // process name, so "DownloadService" alone fails. With false, a substring is enough, so
        // "Download" and "other" match. Processes are matched as well as services.
        assertTrue(tool.IsRunning("com.x.DownloadService", true));
        assertFalse(tool.IsRunning("DownloadService", true));
        assertTrue(tool.IsRunning("Download", false));
        assertTrue(tool.IsRunning("com.other.game", true));
        assertTrue(tool.IsRunning("other", false));
        assertFalse(tool.IsRunning("absent", false));
    }

    @Test
    public void callUnitySendsToTheSetObject() {
        // UnityFunc sets the target object and method once; CallUnity then passes only the
        // argument, and the "Unity" log records it as object.method(argument).
        tool.UnityFunc("GameManager", "OnNative");
        tool.CallUnity("hello");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        assertEquals("GameManager.OnNative(hello)", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void installApkAsksForPermissionOrStartsInstaller() throws Exception {
        // One test: FileProvider keeps its roots in a static cache that outlives each test's files dir.
        File apk = new File(tool.getFilesDir(), "game.apk");
        // The APK file must exist; the last step of this test shows that a missing path starts
        // nothing.
        assertTrue(apk.createNewFile());
        // Without permission to install packages, the plug-in opens the unknown-sources settings
        // screen for this package with request code 321 instead of the installer.
        tool.InstallApk(apk.getPath());
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.gartatec.f1"), settings.intent.getData());
        assertEquals(321, settings.requestCode);
        // Clears the settings request so the next read sees only what onActivityResult starts.
        activity.clearNextStartedActivities();

        // Neither a cancelled 321 nor an OK result with another code, 320, starts the installer.
        // Only RESULT_OK with 321 does, and it does so with a null data intent.
        tool.onActivityResult(321, Activity.RESULT_CANCELED, null);
        tool.onActivityResult(320, Activity.RESULT_OK, null);
        assertNull(activity.getNextStartedActivity());
        tool.onActivityResult(321, Activity.RESULT_OK, null);
        assertInstaller(activity.getNextStartedActivity());

        // Once installs are allowed, the installer starts straight away, with no settings screen.
        shadowOf(tool.getPackageManager()).setCanRequestPackageInstalls(true);
        tool.InstallApk(apk.getPath());
        assertInstaller(activity.getNextStartedActivity());
        // A path to a file that does not exist starts no activity at all.
        tool.InstallApk(new File(tool.getFilesDir(), "missing.apk").getPath());
        assertNull(activity.getNextStartedActivity());
    }

    /**
     * The APK is handed to the installer as a content URI from the app's FileProvider authority,
     * with read permission granted, rather than as a file URI.
     */
    private static void assertInstaller(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.gartatec.f1.fileProvider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void setVibratorRunsForTheTime() {
        // The argument is in milliseconds: 250 gives a 250 ms vibration.
        tool.setVibrator(250);
        Vibrator vibrator = tool.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void deviceFacts() {
        // These Build fields are changed after the activity was set up and are still returned, so
        // the plug-in must read Build when called.
        ShadowBuild.setModel("Pixel X");
        ShadowBuild.setHardware("tensor");
        ShadowBuild.setVersionRelease("15");

        assertEquals("Pixel X", tool.GetMobilePhoneMode());
        assertEquals("tensor", tool.GetCpuInfo());
        assertEquals("15", tool.getAndroidVersion());
        // Compared against the default display's own refresh rate with zero tolerance.
        assertEquals(tool.getWindowManager().getDefaultDisplay().getRefreshRate(), tool.GetRefreshRate(), 0f);
        // Checking Process.is64Bit first confirms that the shadow flag reaches the platform call;
        // is64Bit must then follow it both ways.
        ShadowVMRuntime.setIs64Bit(false);
        assertFalse(Process.is64Bit());
        assertFalse(tool.is64Bit());
        ShadowVMRuntime.setIs64Bit(true);
        assertTrue(tool.is64Bit());
    }

    @Test
    public void romSpaceIsTotalMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // The expected value is the activity manager's total memory: 6,000,000,000 in, the same
        // number out, rather than a storage figure.
        info.totalMem = 6_000_000_000L;
        shadowOf(tool.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(6_000_000_000L, tool.GetRomSpace());
    }

    @Test
    public void cpuTempReadsThermalZoneOrThrows() throws Throwable {
        // Uses the real thermal file of the machine running the test. Where it is readable, its
        // first line must match GetCpuTemp exactly as a string. Elsewhere, any exception is
        // accepted.
        File zone = new File("/sys/class/thermal/thermal_zone0/temp");
        if (zone.canRead()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(zone))) {
                assertEquals(reader.readLine(), tool.GetCpuTemp());
            }
        } else {
            assertThrows(Exception.class, tool::GetCpuTemp);
        }
    }

    @Test
    public void choiceVideoRequestsPermissionAndStartsPicker() {
        // Without storage permission, the plug-in requests read and write storage with code 200
        // and starts the video picker in the same call.
        tool.ChoiceVideo();
        assertPermissionRequestedAndPickerStarted();
    }

    @Test
    public void choiceVideoShowsRationaleFirst() {
        // When a rationale should be shown, a dialog appears first and nothing starts. Only after
        // its positive button is clicked and the main looper is idled are the request and picker
        // expected.
        shadowOf(tool.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        tool.ChoiceVideo();
        assertNull(activity.getNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertPermissionRequestedAndPickerStarted();
    }

    @Test
    public void choiceVideoWithPermissionStartsPickerAtOnce() {
        // Having write permission alone is enough: no request is made and the picker opens
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tool.ChoiceVideo();
        assertNull(activity.getLastRequestedPermission());
        assertPicker(activity.getNextStartedActivityForResult());
    }

    private void assertPermissionRequestedAndPickerStarted() {
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        assertPicker(activity.getNextStartedActivityForResult());
    }

    /**
     * The picker must be ACTION_PICK over external video content with request code 66.
     */
    private static void assertPicker(ShadowActivity.IntentForResult picker) {
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        assertEquals(66, picker.requestCode);
    }

    @Test
    public void refreshAlbumBroadcastsCameraFile() {
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // An empty file name sends no broadcast. The first argument does not affect the result:
        // "clip.mp4" is expected to be scanned as external storage/DCIM/Camera/clip.mp4.
        tool.refreshAlbum("/ignored/path", "");
        assertTrue(broadcasts.isEmpty());
        tool.refreshAlbum("/ignored/path", "clip.mp4");
        Intent scan = broadcasts.get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File expected = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera", "clip.mp4");
        assertEquals(Uri.fromFile(expected), scan.getData());
    }

    @Test
    public void isExistsFindsVideoPathByName() {
        ContentResolver resolver = tool.getContentResolver();
        // Both rows carry only a display name. The DATA path the provider gave b.mp4 is read back
        // and must equal what isExists returns for that name. A name with no row gives "", not
        // null.
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video("a.mp4"));
        Uri inserted = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video("b.mp4"));
        try (Cursor cursor = resolver.query(inserted, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(cursor.getString(0), tool.isExists("b.mp4"));
        }
        assertEquals("", tool.isExists("c.mp4"));
    }

    private static ContentValues video(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        return values;
    }

    @Test
    public void boardTextRoundTrips() {
        // An empty clipboard reads as "", and a clip holding only a URI is returned as the URI's
        // text.
        assertEquals("", tool.GetBoardText());
        tool.SetBoardText("copied");
        assertEquals("copied", tool.GetBoardText());
        tool.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri(null, Uri.parse("https://example.com/a")));
        assertEquals("https://example.com/a", tool.GetBoardText());
    }

    @Test
    public void versionCodeIsTheManifests() {
        // The manifest's version code is 1.
        assertEquals(1, tool.getVersionCode(tool));
    }

    @Test
    public void createDirectoryIfNeededMakesNestedFolders() {
        // Three missing folder levels must be created by one call.
        File dir = new File(tmp.getRoot(), "a/b/c");
        tool.createDirectoryIfNeeded(dir.getPath());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void isStartWithStrKnowsTheDataPrefixes() {
        // Each of the four prefixes under assets/DataAndroid is accepted; another folder and the
        // empty string are not.
        for (String path : new String[]{"assets/DataAndroid/config_dat/1", "assets/DataAndroid/jit/a",
                "assets/DataAndroid/jit64/a", "assets/DataAndroid/DataAndroid/a"}) {
            assertTrue(path, tool.isStartWithStr(path));
        }
        assertFalse(tool.isStartWithStr("assets/Other/a"));
        assertFalse(tool.isStartWithStr(""));
    }

    @Test
    public void wifiSignalGivesBarsForRssi() {
        ConnectivityManager connectivity = tool.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // While Wi-Fi is disconnected, the expected signal is 0 whatever the RSSI.
        assertEquals(0, tool.getWifiSignal());

        wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Wi-Fi is set both as the typed entry and as the active network, so either lookup sees it
        // connected.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Expected RSSI-to-bars pairs: -40 gives 4, -65 gives 3, -75 and -90 both give 2, and -120
        // gives 0.
        int[][] bars = {{-40, 4}, {-65, 3}, {-75, 2}, {-90, 2}, {-120, 0}};
        for (int[] rssiBars : bars) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setRssi(rssiBars[0]);
            shadowOf(tool.getSystemService(WifiManager.class)).setConnectionInfo(info);
            assertEquals("rssi " + rssiBars[0], rssiBars[1], tool.getWifiSignal());
        }
    }
}
