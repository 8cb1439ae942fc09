/*
 * A Unity player activity extended with Java helpers that game scripts call for device facts
 * (model, hardware name, total memory, refresh rate, Android release, process bitness), clipboard
 * text, vibration, APK installation, video picking, media scanning and signal levels. Init must
 * run before the methods that read con, and several methods use mActivity, which only Init or
 * IsRunning fill from UnityPlayer.currentActivity. Results reach the game as return values or as
 * text through CallUnity, which targets the object and method stored by UnityFunc. On Android 8.0
 * and later an APK install may detour through the unknown-sources settings screen, and
 * onActivityResult then resumes it from apkPath. A telephony listener registered in onCreate keeps
 * the static mLteLevel current for getLteLevel.
 */
package com.gartatec.f1.f1plugintool;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class F1PluginTool extends UnityPlayerActivity {

    /**
     * Last signal level written by a telephony listener; being static, getLteLevel returns
     * whatever any instance's listener wrote last, and it stays 0 until the first callback.
     */
    private static int mLteLevel;
    /**
     * Receiver for CallUnity, set by UnityFunc and null until then.
     */
    String m_gameObjectName, m_funName;

    /**
     * Base context cached by Init; GetRomSpace, SetBoardText and GetBoardText dereference it, so
     * Init must succeed first, while isExists returns "" while it is null.
     */
    private Context con = null;
    /**
     * Activity used to launch intents and read services, taken from UnityPlayer.currentActivity by
     * Init or IsRunning rather than being this instance.
     */
    private Activity mActivity = null;
    ZipResourceFile expansionFile = null;
    /**
     * Created lazily by getWifiSignal and reused afterwards.
     */
    private WifiManager wifiManager = null;
    /**
     * Created lazily by whichever of isWifiConnect or isOpenNetWork runs first.
     */
    private ConnectivityManager connManager;
    /**
     * Remembered by InstallApk so onActivityResult can retry the install after the user returns
     * from the unknown-sources screen.
     */
    private String apkPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs each time the activity is created, with this activity. Every instance shares
        // the single static mLteLevel that its listener writes.
        listenSignalStrengths(this);
    }

    /**
     * Returns true as soon as a running service class name or a running process name matches
     * packageName; when isServiceOrFull is true the match must be exact, otherwise a substring is
     * enough. For example, with packageName "com.example" and isServiceOrFull false, a process
     * named "com.example:remote" matches. Services are searched first, and processes only if no
     * service matched.
     */
    public boolean IsRunning(String packageName, boolean isServiceOrFull) throws SecurityException {
        if (mActivity == null)
            mActivity = UnityPlayer.currentActivity;
        Log.d("Unity", "IsRunning Begin");
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for the services without a count limit.
        List<ActivityManager.RunningServiceInfo> run_list = activityManager.getRunningServices(Integer.MAX_VALUE);
        Log.d("Unity", "run_list " + run_list.size());
        for (int i = 0; i < run_list.size(); i++) {

            ActivityManager.RunningServiceInfo serviceInfo = run_list.get(i);
            if (serviceInfo == null)
                continue;
            String serviceName = serviceInfo.service.getClassName();
            Log.d("Unity", serviceName + ", packageName = " + packageName);
            if (isServiceOrFull) {
                if (serviceName.equals(packageName))
                {
                    return true;
                }
            } else {
                if (serviceName.contains(packageName))
                {
                    return true;
                }
            }
        }

        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        Log.d("Unity", "processList " + processList.size());
        for (int i = 0; i < processList.size(); i++) {

            ActivityManager.RunningAppProcessInfo appProcess = processList.get(i);

            if (appProcess == null)
                continue;
            String processName = appProcess.processName;
            Log.d("Unity", processName + ", packageName = " + packageName);
            if (isServiceOrFull) {
                if (processName.equals(packageName))
                {
                    return true;
                }
            } else {
                if (processName.contains(packageName))
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Returns false and leaves con null when there is no current Unity activity yet; otherwise
     * caches its base context for later calls.
     */
    public boolean Init() {
        if (mActivity == null)
            mActivity = UnityPlayer.currentActivity;
        if (mActivity != null) {
            con = mActivity.getBaseContext();
            return true;
        }

        Log.d("Unity", "mActivity == null");
        return false;
    }

    //回调函数设置
    public void UnityFunc(String gameobj, String funname) {
        // Both names must be set before CallUnity, which passes them unchanged to
        // UnitySendMessage.
        m_gameObjectName = gameobj;
        m_funName = funname;
    }

    public void CallUnity(String str) {
        // str becomes the single string argument of the target method.
        UnityPlayer.UnitySendMessage(m_gameObjectName, m_funName, str);
    }

    /**
     * 安装apk
     */
    public void InstallApk(String filePath) {
        // Stored before any branch so the later result handler knows which file to install.
        apkPath = filePath;
        // On 8.0 and later the method always returns here: without install permission the user is
        // sent to the settings screen with request code 321, which onActivityResult matches; with
        // permission the install starts at once. The code below therefore runs only on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0新特性
            boolean haveInstallPermission = mActivity.getPackageManager().canRequestPackageInstalls();
            if (!haveInstallPermission) {
                Uri packageURI = Uri.parse("package:" + mActivity.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                mActivity.startActivityForResult(intent, 321);
            } else {
                CanInstallApk(filePath);
            }
            return;
        }
        // A missing file makes the call do nothing, with no message back to the game.
        File file = new File(filePath);
        if (file.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri apkUri;
            // From 7.0 a content URI from the FileProvider with authority "<package>.fileProvider"
            // plus a read grant is used; earlier versions get a plain file URI and a new-task
            // flag. The authority must match a provider declared for this package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                apkUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName() + ".fileProvider", file);
            } else {
                apkUri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    /**
     * Opens the system package installer for filePath using the same URI rules as the pre-8.0
     * branch of InstallApk; does nothing when the file is absent.
     */
    public void CanInstallApk(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                apkUri = FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName() + ".fileProvider", file);
            } else {
                apkUri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            UnityPlayer.currentActivity.startActivity(intent);
        }
    }

    //直接设置震动时长
    public void setVibrator(int milliseconds) {
        // Uses this activity's own service; the int duration is widened to the long the call
        // takes.
        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    //手机型号当前模式
    public String GetMobilePhoneMode() {
        return Build.MODEL; // 手机型号
    }

    public String GetCpuInfo() {
        return Build.HARDWARE;
    }

    //获取内存
    public long GetRomSpace() {
        // Returns MemoryInfo.totalMem, the total memory in bytes the system reports; needs con
        // from Init.
        ActivityManager am = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);

        return outInfo.totalMem;
    }

    //获取cpu温度
    public String GetCpuTemp() throws Throwable {
        // Returns the first line of thermal zone 0 as raw text with no unit conversion, or "" when
        // the file is empty; a failure to open or read propagates to the caller, and finally
        // closes the reader in every case.
        RandomAccessFile reader = new RandomAccessFile("/sys/class/thermal/thermal_zone0/temp", "r");
        try {
            String line = reader.readLine();
            if (line == null)
                return "";
            return line;
        } finally {
            reader.close();
        }
    }

    /**
     * When write access is not granted, storage permissions are requested and the video picker is
     * opened with request code 66; requestPermissions is asynchronous, so the picker is started
     * without waiting for the user's answer. With access already granted the picker opens
     * directly.
     */
    public void ChoiceVideo() {
        // Declared here so the dialog's click listener can capture the same array.
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //显示申请理由
            if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale branch: the dialog cannot be dismissed by tapping outside, the
                // negative button only logs, and the picker opens only from the positive button.
                new AlertDialog.Builder(UnityPlayer.currentActivity)
                        .setCancelable(false)
                        .setMessage("需要手机存储权限来保存游戏截图！")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("Unity", "点击取消");
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //一个参数是上下文对象，第二个参数是权限组，第三个是请求码。
                        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, 200);
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        // The picker is launched only when mActivity was set by Init or IsRunning;
                        // otherwise nothing opens.
                        if (mActivity != null)
                            mActivity.startActivityForResult(intent, 66);
                    }
                }).show();
            } else {
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, 200);

                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                // 打开相册
                if (mActivity != null) {
                    mActivity.startActivityForResult(intent, 66);
                }
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            // 打开相册
            if (mActivity != null) {
                mActivity.startActivityForResult(intent, 66);
            }
        }
    }

    //录制完毕视频，调用刷新相册方法
    public void refreshAlbum(String Videopath,String videoName) {
        // Null or empty names do nothing; otherwise the file is taken as videoName inside external
        // storage's DCIM/Camera, and a media-scan broadcast for it is sent so the gallery indexes
        // it.
        if (videoName != null && !videoName.equals("")) {
            String videoPath = Environment.getExternalStorageDirectory() + "/DCIM/Camera";
            File file = new File(videoPath, videoName);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(file));
            mActivity.sendBroadcast(intent);
        }
    }

    //判断视频路径是否存在
    public String isExists(String url){
        // Walks every external video entry and returns the DATA path of the first whose display
        // name equals url exactly, for example url "clip.mp4" giving its full stored path; returns
        // "" when con is null, the query returns null, or no name matches.
        String video = "";
        if (con != null) {
            ContentResolver mContentResolver = con.getContentResolver();
            Cursor cursor = mContentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null,
                    null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                    String path = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    if(name.equals(url)){
                        video = path;
                        break;
                    }
                }
                // Closed after both a match and a full scan, since break only leaves the loop.
                cursor.close();
            }
        }
        return video;
    }

    public void SetBoardText(String str) {
        ClipboardManager clipboard = (ClipboardManager) con.getSystemService(Context.CLIPBOARD_SERVICE);
        // The null label leaves the clip unlabeled; the text replaces the current primary clip.
        ClipData clip = ClipData.newPlainText(null, str);
        clipboard.setPrimaryClip(clip);
    }

    public String GetBoardText() {
        ClipboardManager clipboard = (ClipboardManager) con.getSystemService(Context.CLIPBOARD_SERVICE);

        // With no clip, "" is returned. Otherwise only the first item, as text, is returned.
        if (!(clipboard.hasPrimaryClip())) {
            return "";
        } else {

            ClipData cdata = clipboard.getPrimaryClip();
            ClipData.Item item = cdata.getItemAt(0);
            // coerceToText turns non-text items, such as a URI, into text, so a string is returned
            // for any item type.
            return item.coerceToText(con).toString();

        }
    }


    /**
     * Returns the versionCode of the given context's package, or 0 when the lookup throws.
     */
    public int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 判断文件夹是否存在，如果不存在则创建文件夹
     */
    public void createDirectoryIfNeeded(String dir) {
        File file = new File(dir);
        // Also runs when a non-directory exists at the path; mkdirs then cannot replace that file,
        // so the path stays a file.
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
    }

    /**
     * 判断字符串是否是以指定指定路径开头
     */
    public boolean isStartWithStr(final String path) {
        // Null and empty paths are rejected before any prefix test.
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        // Only these literal prefixes count: "assets/DataAndroid/config_dat.bin" gives true,
        // "assets/Data/x" gives false.
        if (path.startsWith("assets/DataAndroid/config_dat")
                || path.startsWith("assets/DataAndroid/jit")
                || path.startsWith("assets/DataAndroid/jit64")
                || path.startsWith("assets/DataAndroid/DataAndroid")) {
            return true;
        }

        return false;
    }

    /**
     * android 系统版本
     */
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public boolean is64Bit() {
        // Reports the bitness of the current process, not what the device's CPU supports.
        return android.os.Process.is64Bit();
    }

    /**
     * Builds a Bundle from typed settings: each element whose first attribute is "name" and whose
     * tag is integer, string, bool or float stores its parsed text under that name, so <integer
     * name="level">3</integer> becomes putInt("level", 3). Any exception, such as a bad number, is
     * printed and the entries read so far are returned.
     */
    private Bundle getXml(Context context) throws XmlPullParserException, IOException {
        Bundle bundle = new Bundle();
        try {
            InputStream inputStream = null;
            File obbFile = new File(context.getPackageCodePath(), "assets/settings.xml");

            // A file named assets/settings.xml under the package code path takes precedence over
            // the bundled settings.xml asset.
            if (obbFile.exists()) {
                inputStream = new FileInputStream(obbFile);
            } else {

                inputStream = context.getAssets().open("settings.xml");
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect it from the document.
            parser.setInput(inputStream, null);

            int eventType = parser.getEventType();

            String name = null, value = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getAttributeCount() == 0) {
                        parser.next();
                    } else {
                        name = parser.getName();
                        parser.getAttributeName(0);
                        if (!parser.getAttributeName(0).equals("name")) {
                            parser.next();
                        } else {
                            value = parser.getAttributeValue(0);
                            // nextText leaves the parser on the element's end tag, so the loop's
                            // next() resumes after the element.
                            if (name.equalsIgnoreCase("integer")) {
                                bundle.putInt(value, Integer.parseInt(parser.nextText()));
                            } else if (name.equalsIgnoreCase("string")) {
                                bundle.putString(value, parser.nextText());
                            } else if (name.equalsIgnoreCase("bool")) {
                                bundle.putBoolean(value, Boolean.parseBoolean(parser.nextText()));
                            } else if (name.equalsIgnoreCase("float")) {
                                bundle.putFloat(value, Float.parseFloat(parser.nextText()));
                            }
                        }
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bundle;
    }

    public float GetRefreshRate() {
        // Refresh rate of the default display in frames per second; needs mActivity.
        return mActivity.getWindowManager().getDefaultDisplay().getRefreshRate();
    }

    /**
     * Registers an anonymous listener for signal-strength changes; with no telephony service it
     * returns without registering, and mLteLevel stays at its current value.
     */
    private static void listenSignalStrengths(Context context) {
        Log.d("Unity", "mActivity == null 1");
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            Log.d("Unity", "mActivity == null 2");
            return;
        }
        Log.d("Unity", "mActivity == null 3");
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                try {
                    Log.d("Unity", "mActivity == null 4");
                    // getLteLevel is looked up by reflection at run time; if it is absent or the
                    // call fails, the catch below leaves mLteLevel at its previous value.
                    Method method = signalStrength.getClass().getMethod("getLteLevel");
                    mLteLevel = Integer.parseInt(String.valueOf(method.invoke(signalStrength)));
                    Log.d("Unity", "mActivity == null mLteLevel + " + mLteLevel);
                    // A zero LTE level falls back to the GSM level, so LTE 0 with GSM 3 stores 3.
                    if (mLteLevel == 0) {
                        Method methodG = signalStrength.getClass().getMethod("getGsmLevel");
                        mLteLevel = Integer.parseInt(String.valueOf(methodG.invoke(signalStrength)));
                        Log.d("Unity", "mActivity == null G mLteLevel + " + mLteLevel);

                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public int getLteLevel() {
        // Cached value from the listener; 0 until the first callback arrives.
        return mLteLevel;
    }


    /***
     * 获取WIFI强度
     *
     * */


    public int getWifiSignal() {
        // Maps the Wi-Fi RSSI in dBm to a level: 0 to -50 gives 4, -51 to -70 gives 3, and -71 to
        // -100 gives 2, so -65 gives 3. Returns 0 when Wi-Fi is not connected, no active network
        // is available, or the RSSI lies outside 0 to -100 (for example -127), and -1 when any
        // exception occurs.
        if (wifiManager == null) {
            wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        try {
            if (isWifiConnect()) {
                if (isOpenNetWork()) {
                    WifiInfo wifi = wifiManager.getConnectionInfo();
                    int strength = wifi.getRssi();
                    if (strength <= 0 && strength >= -50) {
                        return 4;
                    } else if (strength < -50 && strength >= -70) {
                        return 3;
                    } else if (strength < -70 && strength >= -80) {
                        return 2;
                    } else if (strength < -80 && strength >= -100) {
                        return 2;
                    }
                }
            }
        } catch (Exception ex) {
            return -1;
        }
        return 0;

    }

    private boolean isWifiConnect() {
        if (connManager == null) {
            connManager = (ConnectivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Tests the Wi-Fi network's own connected state, independent of which network is active.
        return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    private boolean isOpenNetWork() {
        if (connManager == null) {
            connManager = (ConnectivityManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        //判断网络
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info != null) {
            return info.isAvailable();
        }
        return false;
    }

    /**
     * 开启安装未知来源权限,自动运行安装弹窗
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the unknown-sources screen (code 321) resumes the install
        // with the stored apkPath; every other result, including the video picker's code 66, is
        // left to the superclass.
        if (Activity.RESULT_OK == resultCode && 321 == requestCode) {
            CanInstallApk(apkPath);
        }
    }
}
