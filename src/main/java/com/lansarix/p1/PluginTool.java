/*
 * Bridges a Unity game to Android device services through one object whose public methods the
 * Unity side calls: battery, storage, memory, network, CPU, clipboard, vibration, brightness,
 * volume, dialogs and copying of bundled asset files to disk. Init should run first, because it
 * registers the receiver that fills the battery fields and fetches the vibrator; many other
 * methods fall back to UnityPlayer.currentActivity while mActivity is still null. Assets are
 * copied in one of two ways: CopyAssets walks and copies in a single recursive pass, while
 * BeginCopyDataFiles and GetDataFiles fill mCopyFiles, CopyAllFiles copies each entry through
 * CopyAFile and CopyFile, and EndCopyDataFiles resets the list. Dialog buttons send Unity messages
 * described by "object:method[:arg]" strings.
 */
package com.lansarix.p1;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance holds the activity, the battery snapshot, the copy list and the progress dialog, so
 * callers should keep and reuse one object.
 */
public class PluginTool {
	/**
	 * Filled lazily from UnityPlayer.currentActivity by Init or by any method that finds it null;
	 * once set it is not replaced.
	 */
	private Activity					mActivity = null;

	private ProgressDialog				mProgressDialog = null;
	/**
	 * Relative asset paths collected by GetDataFiles, appended as the asset tree is walked;
	 * GetNeedCopyFileName reads it by index.
	 */
	private List<String> 				mCopyFiles = new ArrayList<String>(128);	//需要拷贝的数据
	/**
	 * Only the loop in CopyAllFiles advances this; EndCopyDataFiles puts it back to 0.
	 */
	private int							mCurrCopy = 0;	//当前拷贝文件的位置
	/**
	 * Stays null until Init succeeds; HasViberator reports this and HitHard relies on it.
	 */
	private Vibrator 					m_Vibrator;

	//剪切版
	static public ClipboardManager	clipboard = null;

	/**
	 * Battery snapshot written by mBatteryReceiver; the getters return null, null, false and -1
	 * until the first broadcast arrives after Init.
	 */
	private String mBat_temperature = null;
	private String mBat_Level = null;
	private boolean mBat_ischarge = false;
	private int	mBat_Health = -1;
	
	private Context con  = null;
	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in Init delivers the current
	 * state straight away and then each later change.
	 */
	private BroadcastReceiver mBatteryReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) { 
			// EXTRA_TEMPERATURE is in tenths of a degree Celsius; 312 is split into 31 and 2 and
			// formatted as "31.2" followed by the fixed suffix.
			int rawTemperature=intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			mBat_temperature = String.format("%d.%d\u9229?", rawTemperature / 10, rawTemperature % 10);
			
			int level =intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// The float cast avoids integer division, which would give 0 for any level below
			// scale; level 45 of scale 50 gives 0.9 * 100 and the string "90%". The int cast
			// truncates, so 0.999 becomes "99%".
			mBat_Level = String.valueOf((int)(((float)level / scale) * 100.0f));
			mBat_Level += "%";
			
			// An unknown status leaves mBat_ischarge as the previous broadcast set it; FULL counts
			// as not charging.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				//充电中
				mBat_ischarge = true;
			} else if (status == BatteryManager.BATTERY_STATUS_FULL || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING || status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
				//未充电
				mBat_ischarge = false;
			}

			// Maps the platform health constants to codes 1 to 6; any other value keeps the
			// previous code, so it stays -1 until a known health is reported.
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
			switch (health) {
				case BatteryManager.BATTERY_HEALTH_GOOD: {
					mBat_Health = 1;
					break;
				}
				case BatteryManager.BATTERY_HEALTH_OVERHEAT: {
					mBat_Health = 2;
					break;
				}

				case BatteryManager.BATTERY_HEALTH_DEAD: {
					mBat_Health = 3;
					break;
				}

				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: {
					mBat_Health = 4;
					break;
				}

				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: {
					mBat_Health = 5;
					break;
				}

				case BatteryManager.BATTERY_HEALTH_COLD: {
					mBat_Health = 6;
					break;
				}
			}

		}
	};

	/**
	 * Returns false when no activity exists yet, leaving the receiver unregistered and the
	 * vibrator null; a later call can still succeed.
	 */
	public boolean Init() {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		if (mActivity == null) {
			Log.d("Unity", "mActivity == null");
			return false;
		}
		con = mActivity.getBaseContext();
		con.registerReceiver(this.mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// The vibrator is fetched from the Application context rather than the activity.
		m_Vibrator =(Vibrator)mActivity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		return true;
	}
	
	/**
	 * These getters make no query; they return whatever the last battery broadcast stored.
	 */
	public String GetBatTemperature(){
		return mBat_temperature;
	}
	
	public String GetBatLevel(){
		return mBat_Level;
	}
	
	public boolean GetBatIsCharge(){
		return mBat_ischarge;
	}

	public int GetBatHealth(){
		return mBat_Health;
	}

	/**
	 * Lists the asset path and returns true only when it has at least one entry; a listing failure
	 * is printed and gives false.
	 */
	public boolean DataExist(String assetDir){
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		try {
			String[] Files = mActivity.getResources().getAssets().list(assetDir);      //获取目录下的所有文件及文件夹的名称
		    return (Files.length != 0);
		  } catch (IOException e) {
		    e.printStackTrace();
		    return false;
		  }
	}

	//判断文件是否存在
	public boolean FileExist(String filename) throws IOException{
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		// Opening the asset is the existence test: any IOException gives false, and a stream that
		// did open is closed at once.
		try {
			InputStream stream = mActivity.getResources().getAssets().open(filename);
			if (stream != null) {
				stream.close();
			}
			return  true;
		} catch (IOException e) {
			return false;
		}
	}

	//安装APK
	public void InstallApk(String apkpath) {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		// Builds a view intent with the package-archive MIME type on a file URI;
		// FLAG_ACTIVITY_NEW_TASK starts the installer as its own task.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkpath)), "application/vnd.android.package-archive");
		mActivity.startActivity(intent);
	}

	/**
	 * Uses UnityPlayer.currentActivity directly instead of mActivity.
	 */
	public void OpenUrl(String url){
		UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Copies an asset directory into dir recursively; an empty assetDir means the asset root. A
	 * file that fails shows a dialog through Mess and the loop moves on to the next entry.
	 */
	public void CopyAssets(String assetDir, String dir) throws IOException
	{
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		String[] Files;
		try {
			Files = mActivity.getResources().getAssets().list(assetDir);
		} catch (IOException e1) {
			// When the listing fails the method shows a dialog and returns before dir is created.
			Mess("\u95bf\u6b12\ue1e4", "assetDir\u59ab?\u5a34\u5b2a\u3051\u7490?", "\u7ead\ue1bc\u757e", null);
			return;
		}
		File mWorkingPath = new File(dir);
		// mkdirs also creates any missing parent directories of the target.
		if (!mWorkingPath.exists()) {
			mWorkingPath.mkdirs();
		}
		
		for (int i = 0; i < Files.length; i++) {
			try {
				String fileName = Files[i];
				
				// A name without a dot is taken as a directory and recursed into, with no open
				// test as GetDataFiles does; "a.bin" is copied, "maps" is walked.
				if (!fileName.contains(".")) {	//目录
					// At the root the asset path is just the name; with assetDir "" and dir "/x/",
					// entry "maps" recurses as CopyAssets("maps", "/x/maps/").
					if (0 == assetDir.length()) {
						CopyAssets(fileName, dir + fileName + "/");
					} else {
						CopyAssets(assetDir + "/" + fileName, dir + "/"  + fileName + "/");
					}
					continue;
				}

				File outFile = new File(mWorkingPath, fileName);
				// An existing target is deleted first so the copy always writes a new file.
				if (outFile.exists()) {
					outFile.delete();
				}

				InputStream in = null;
				if (0 != assetDir.length()) {
					in = mActivity.getResources().getAssets().open(assetDir + "/" + fileName);
				} else {
					in = mActivity.getResources().getAssets().open(fileName);
				}
				
				// try-with-resources closes both the asset stream and the output even when a write
				// throws; read returns -1 at end of stream, which ends the 1 KB loop.
				try (InputStream input = in; FileOutputStream out = new FileOutputStream(outFile)) {
					byte[] buffer = new byte[1024];
					int read;
					while ((read = input.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				}
			} catch (FileNotFoundException fe) {
				Mess("\u95bf\u6b12\ue1e4", fe.toString(), "\u7ead\ue1bc\u757e", null);
				fe.printStackTrace();
				continue;
			}catch (IOException ie){
				Mess("\u95bf\u6b12\ue1e4", ie.toString(), "\u7ead\ue1bc\u757e", null);
				ie.printStackTrace();
				continue;
			}
		}
	}

	
	//Get cpu info
	public String GetCpuInfo() throws IOException	{
		BufferedReader reader;
		String result = "";
		String cpuInfo = "";
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192); 
			String[] parts;
			
			while ((cpuInfo = reader.readLine()) != null) {
				if (cpuInfo.toLowerCase().contains("hardware")) {
					parts = cpuInfo.split(":");
					for (int i = 1; i < parts.length; ++i) {
						result += parts[i];
					}
				}
			}
		} catch (IOException e1) {
			// If the file cannot be opened, cpuInfo is still "", so "" is returned.
			return cpuInfo;
		}
		
		try {
			reader.close();
		} catch (IOException e) {
			return "";
		}

		return result;

	}

	//获得包名
	public String GetPackageName(){
		// GetBundleId returns the same value; both need an activity to exist.
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		return mActivity.getPackageName();
	}
	
	//获得包名
	public String GetBundleId(){
		return GetPackageName();
	}

	//获取游戏的版本号
	public String GetBundleVersion(){
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		try {
			// Returns the manifest versionName, or "" when the lookup throws.
			return mActivity.getPackageManager().getPackageInfo(GetPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	//获取游戏的版本号
	public int GetBundleVersionCode(){
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		try {
			// Returns the integer versionCode, or 0 when the lookup throws.
			return mActivity.getPackageManager().getPackageInfo(GetPackageName(), 0).versionCode;			
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Returns null unless external storage is in the MEDIA_MOUNTED state; GetFreeSize and
	 * GetInstallAssetsSDCardSize branch on that null.
	 */
	public String GetSDCardPath() {
		String sdCardPath = null;
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdCardPath = Environment.getExternalStorageDirectory().getPath();
		}

		return sdCardPath;
	}
	
	public String GetSysPath(){
		return Environment.getRootDirectory().getPath();
	}

	public long GetSDFreeSize(String sdPath) {
		StatFs fs = new StatFs(sdPath);
		// The Long variants keep the product in 64 bits; 1,000,000 available blocks of 4096 bytes
		// give 4,096,000,000 bytes.
		return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
	}
	
	//查看剩余空间
	public long GetFreeSize(){
		// Without mounted external storage the system partition's free space is reported instead.
		if (GetSDCardPath() == null) {	//取内置的
			return GetSDFreeSize(GetSysPath());
		} else {
			return GetSDFreeSize(GetSDCardPath()); 
		}
	}

	//开始拷贝某个目录下的文件
	public  int BeginCopyDataFiles(String assetDir) throws IOException{	
		// Clearing first stops entries from an earlier run piling up, since GetDataFiles only
		// appends.
		mCopyFiles.clear();
		return GetDataFiles(assetDir);
	}

	//获取需要拷贝到SD卡的文件
	public int GetDataFiles(String assetDir) throws IOException{
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		int nCount = 0;
		try {
			String[] Files = mActivity.getResources().getAssets().list(assetDir);     //获取目录下的所有文件及文件夹的名称
			for (String fileName : Files) {
				String fullPath = assetDir.length() == 0 ? fileName : (assetDir + "/" + fileName);
				if (!fileName.contains(".")) {
					// A dotless name may be a file or a directory, so it is opened: success means
					// a file, failure means it is walked as a directory.
					boolean bFind = CheckAssetsFileExist(fullPath);	//能直接打开说明是文件而不是目录
					if (bFind) {	//有这个文件
						mCopyFiles.add(fullPath);
					} else {			//没有这个文件,就当作目录递归
						nCount += GetDataFiles(fullPath);	
						// continue skips ++nCount because the recursive call already counted the
						// files below.
						continue;
					}
				} else {
					mCopyFiles.add(fullPath); 
				}

				++nCount;
			}
		} catch (IOException e) {
			// A failed listing shows a dialog and contributes 0, with nothing added at this level.
			Mess("\u95bf\u6b12\ue1e4", "assetDir\u59ab?\u5a34\u5b2a\u3051\u7490?", "\u7ead\ue1bc\u757e", null);
			return 0;
		}
		return nCount;
	}

	//assets文件是否存在	- true 但是还没有判断返回是否空文件
	public boolean CheckAssetsFileExist(String filePath) throws IOException{
		try {	
			if (mActivity == null) {
				mActivity = UnityPlayer.currentActivity;
			}
			mActivity.getResources().getAssets().open(filePath).close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	


	//获取当前要拷贝的文件名称
	public String GetNeedCopyFileName(int i){
		// An index at or past the end gives "", which is also what callers see after
		// EndCopyDataFiles has cleared the list.
		if (mCopyFiles.size() <= i) {
			return "";
		}

		return mCopyFiles.get(i);
	}

	//拷贝所有的文件
	public void CopyAllFiles(String assetDir, String desDir) throws IOException{
		BeginCopyDataFiles(assetDir);
		for (mCurrCopy = 0; mCurrCopy < mCopyFiles.size(); ++mCurrCopy) {
			String filename = mCopyFiles.get(mCurrCopy);
			CopyAFile(filename, desDir + filename);
		}

		EndCopyDataFiles();
		return;
	}

	//拷贝一个正确的全路径的assets文件
	public void CopyAFile(String inPath, String outPath) throws IOException {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		// An existing file is deleted first and the parent directories are created, so nested
		// asset paths can be written.
		File outFile = new File(outPath);
		if (outFile.exists()) {
			outFile.delete();
		}

		// 创建对应的父目录
		File parent = outFile.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		
		// CopyFile logs its errors instead of throwing, so this returns normally even when the
		// copy failed.
		CopyFile(inPath, outPath);
		return;
	}

	//拷贝完成
	public void EndCopyDataFiles(){
		// Clears the list and index so a later BeginCopyDataFiles starts from nothing.
		if (mCopyFiles != null) {
			mCopyFiles.clear();
		}

		mCurrCopy = 0;
		return;
	}

	//复制到剪切版
	public void CopyTextToClipboard(final String strText){
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		// The clipboard is set on the main thread, so this returns before the clip is in place;
		// the manager is also kept in the static clipboard field.
		Handler mainThread = new Handler(Looper.getMainLooper());
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("data", strText));
			}
		});
	}

	//得到剪切版数据
	public String GetTextFromClipboard(){
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		// Reads on the calling thread and takes only the first item; coerceToText turns a non-text
		// item such as a URI into text, and an empty clipboard gives "".
		ClipboardManager cm = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (!cm.hasPrimaryClip()) {
			return "";
		}
		return cm.getPrimaryClip().getItemAt(0).coerceToText(mActivity).toString();
	}
	
	public boolean HasViberator(){
		// True only after Init has fetched the vibrator.
		return (m_Vibrator != null); 
	}

	public void HitHard(){
		// A single 50 ms pulse; it relies on Init having set m_Vibrator.
		m_Vibrator.vibrate(50);
	}

	//屏幕常亮
	public void EnableLockScreen() {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		Window window =  mActivity.getWindow();
		// FLAG_KEEP_SCREEN_ON keeps the display on while this window is visible.
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	//assets目录下,不带目录的文件名
	public void CopyIntoFile(String inPath, FileOutputStream out) throws IOException {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		try {
			byte[] buffer = new byte[1024*1024];
			int read;

			try (InputStream in = mActivity.getResources().getAssets().open(inPath)) {
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}
	
	//以assets方式的拷贝文件
	private void CopyFile(String inPath, String outPath) throws IOException {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}

		try (FileOutputStream out = new FileOutputStream(outPath);
			 InputStream in = mActivity.getResources().getAssets().open(inPath)) {
			byte[] buffer = new byte[1024*1024];
			int read;

			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}

		} catch (Exception e) {
			Log.d("cm", e.toString());
		}

		return;
	}


	//获取SD卡剩余空间,没有SD卡时返回0
	public long GetInstallAssetsSDCardSize(){
		// Unlike GetFreeSize there is no fallback: without mounted external storage this returns
		// 0.
		String sdPath = GetSDCardPath();

		if (sdPath != null) {
			return GetSDFreeSize(sdPath);
		}

		return 0;
	}

	public String GetMemInfo() {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Returns the raw byte count in a labelled string, such as "memInfo.availMem =
		// 1073741824".
		return "memInfo.availMem = " + mi.availMem;
	}

	//-1-获取失败 1-wifi 2-2、3、4、5G 3-无网络
	public int GetNetState(){
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		// Wi-Fi is checked before mobile, so it wins when both are up; CONNECTING counts as
		// connected, and a null NetworkInfo for a missing radio counts as down.
		ConnectivityManager conMan = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan == null) {
			return -1;
		}
		NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifiNet = wifiInfo == null ? null : wifiInfo.getState();
		if (wifiNet == NetworkInfo.State.CONNECTED || wifiNet == NetworkInfo.State.CONNECTING) {
			return 1;
		}
		NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mobileNet = mobileInfo == null ? null : mobileInfo.getState();
		if (mobileNet == NetworkInfo.State.CONNECTED || mobileNet == NetworkInfo.State.CONNECTING) {
			return 2;
		}
		return 3;
	}

	//-1-获取失败 0-无网络 1-wifi 2-2、3、4、5G 3-其他
	public int GetAllNetState(){
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}

		ConnectivityManager conMan = (ConnectivityManager)mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan == null) {
			return -1;
		}
		// Only the active network is examined; a connected type other than WIFI or MOBILE, such as
		// ETHERNET, gives 3, and no active connection gives 0.
		NetworkInfo info = conMan.getActiveNetworkInfo();
		if (info != null && info.isConnected())
		{
			String name = info.getTypeName();
			if(name.equalsIgnoreCase("WIFI"))
			{
				return 1;
			}
			else if(name.equalsIgnoreCase("MOBILE"))
			{
				return 2;
			}

			return 3;
		}
		return 0;
	}
	
	
	//弹框通知
	public void Mess(String title, String message, String btname, String command){
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		// The dialog is built on the UI thread, so this returns before it appears.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (command != null) {
							// "Root:OnOk" sends UnitySendMessage("Root", "OnOk", ""),
							// "Root:OnOk:1" sends argument "1"; parts past the third are dropped,
							// and one part or a null command sends nothing.
							String com[] = command.split(":");
							if (com.length == 2) {
								UnityPlayer.UnitySendMessage(com[0], com[1], "");
							} else if (com.length >= 3) {
								UnityPlayer.UnitySendMessage(com[0], com[1], com[2]);
							}
						}
					}
				};
				// An outside touch does not close the dialog, but Back still can, and then no
				// message is sent.
				new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setPositiveButton(btname, listener).show().setCanceledOnTouchOutside(false);
			}
		});
		return;
	}

	//弹框通知-当前两个选择
	public void MessDoubleButton(final String title,
								 final String message,
								 final String btvalue,
								 final String btcancel,
								 final String btvaluecommand,
								 final String btcancelcommand){
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each button parses its own command string the same way as Mess, so either one,
				// or neither when null, reaches Unity.
				new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message).setPositiveButton(btvalue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(btvaluecommand != null) {
							String com[] = btvaluecommand.split(":");
							if (com.length == 2) {
								UnityPlayer.UnitySendMessage(com[0], com[1], "");
							} else if (com.length >= 3) {
								UnityPlayer.UnitySendMessage(com[0], com[1], com[2]);
							}
						}						
					}
				}).setNegativeButton(btcancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(btcancelcommand != null) {
							String com[] = btcancelcommand.split(":");
							if (com.length == 2) {
								UnityPlayer.UnitySendMessage(com[0], com[1], "");
							} else if (com.length >= 3) {
								UnityPlayer.UnitySendMessage(com[0], com[1], com[2]);
							}
						}						
					}
				}).show().setCanceledOnTouchOutside(false);
			}
		});
	}

	//显示进度条
	public void ShowProgressDialog(final String title, final String message) {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Built from UnityPlayer.currentActivity and made non-cancelable, so only
				// CancleProgressDialog can close it.
				mProgressDialog = new ProgressDialog(UnityPlayer.currentActivity);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setTitle(title);
				mProgressDialog.setMessage(message);
				mProgressDialog.setIndeterminate(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
			}
		});
		return;
	}

	//取消进度条
	public void CancleProgressDialog() {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		// Run on the UI thread like ShowProgressDialog, so it comes after a show called before it.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check makes an extra cancel harmless, and clearing the field lets the
				// next Show start fresh.
				if (null != mProgressDialog) {
					mProgressDialog.cancel();
					mProgressDialog = null;
				}
			}
		});
		return;
	}
	
	public String GetAvailMemory() {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Formatter turns the byte count into a short human-readable size string.
		return Formatter.formatFileSize(mActivity.getBaseContext(), mi.availMem);
	}
	
	public String GetTotalMemory() {
		if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Same as GetAvailMemory but with the device's total memory.
		return Formatter.formatFileSize(mActivity.getBaseContext(), mi.totalMem);
	}
	
    public boolean IsLinekong(){
    	if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
    	// Scans all installed packages for this exact package name and returns true on the first
    	// match.
    	List<PackageInfo> pack = mActivity.getPackageManager().getInstalledPackages(0);
            for(int i=0;i<pack.size();i++){
                PackageInfo p = pack.get(i);
                if(p.packageName.equals("com.lk.arthur")){
                    return true;
                }
            }
            return false;
    }
    
    public boolean isAutoBrightness() {
        boolean automaticBrightness = false;
        try {
        	if(mActivity == null) {
    			mActivity = UnityPlayer.currentActivity;
    		}
            // Reads the system brightness mode; a missing setting is printed and gives false.
            automaticBrightness = Settings.System.getInt(mActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return automaticBrightness;
    }
    public void stopAutoBrightness() {
        try {
        	if(mActivity == null) {
    			mActivity = UnityPlayer.currentActivity;
    		}
            // Writing system settings needs write-settings permission; a failure is printed and
            // the mode stays unchanged.
            Settings.System.putInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void startAutoBrightness() {
        try {
        	if(mActivity == null) {
    			mActivity = UnityPlayer.currentActivity;
    		}
            Settings.System.putInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the system brightness, 0 to 255, or 0 when the read fails.
     */
    public int getScreenBrightness() {
        int nowBrightnessValue = 0;
        try {
        	if(mActivity == null) {
    			mActivity = UnityPlayer.currentActivity;
    		}
            nowBrightnessValue = Settings.System.getInt(mActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }
    
    public void setBrightness(int brightness) {
        boolean isAutoBrightness = false;
        try {
        	if(mActivity == null) {
    			mActivity = UnityPlayer.currentActivity;
    		}
            isAutoBrightness = isAutoBrightness();
            if (isAutoBrightness) {
                stopAutoBrightness();
            }
            final WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
            // Scales 0 to 255 into the window's 0.0 to 1.0 range; 128 gives about 0.502, and it
            // affects only this window.
            attributes.screenBrightness = brightness * (1f / 255f);
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					mActivity.getWindow().setAttributes(attributes);
				}
			});
            
            if (isAutoBrightness) {
                startAutoBrightness();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike the other brightness methods this uses the caller's resolver and lets exceptions
     * propagate; notifyChange tells observers of that setting's URI.
     */
    public void saveBrightness(ContentResolver resolver, int brightness) {
        Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        resolver.notifyChange(uri, null);
    }
    
    public void resetBrightness() {
        boolean isAutoBrightness = false;
        try {
        	if(mActivity == null) {
    			mActivity = UnityPlayer.currentActivity;
    		}
            isAutoBrightness = isAutoBrightness();
            if (isAutoBrightness) {
                stopAutoBrightness();
            }
            final WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE makes the window follow the system brightness again.
            attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					mActivity.getWindow().setAttributes(attributes);
				}
			});
            
            if (isAutoBrightness ) {
                startAutoBrightness();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads AudioManager.STREAM_MUSIC, the stream that setVolume sets. Returns -1 on
     * failure.
     */
    public int getVolume() {
        try {
        	if(mActivity == null) {
    			mActivity = UnityPlayer.currentActivity;
    		}
            return ((AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void setVolume(int volume) {
        try {
        	if(mActivity == null) {
    			mActivity = UnityPlayer.currentActivity;
    		}
            AudioManager audio = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
            audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            // volume is taken in the stream's index range; FLAG_PLAY_SOUND plays the usual
            // feedback tone.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getMaxCpuFreq() throws IOException {
        String result = "";
        try {
            // Runs cat on cpu0's cpufreq file, whose value is in kHz, and reads the output in
            // 24-byte chunks; trim removes the trailing newline, and a failure to start or read
            // gives "N/A".
            Process process = new ProcessBuilder("/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").start();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[24];
            while (inputStream.read(buffer) != -1) {
                result = result + new String(buffer);
            }
            inputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    public String getMinCpuFreq() throws IOException {
        String result = "";
        try {
            // Same as getMaxCpuFreq but for the minimum frequency file.
            Process process = new ProcessBuilder("/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq").start();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[24];
            while (inputStream.read(buffer) != -1) {
                result = result + new String(buffer);
            }
            inputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            result = "N/A";
        }
        return result.trim();
    }

    public String getCurCpuFreq() {
        String result = "N/A";
        // Reads the first line of cpu0's current frequency file directly; a missing file or read
        // error gives "N/A".
        try (BufferedReader br = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"))) {
            String text = br.readLine();
            result = text.trim();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = "N/A";
        } catch (IOException e) {
            e.printStackTrace();
            result = "N/A";
        }
        return result;
    }
	
    public boolean savePhoto2Album(String path) throws IOException {
    	if(mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
        // A null or empty path and a file BitmapFactory cannot decode both return false before
        // anything is written.
        if (path == null || path.equals("")) {
            return false;
        }
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp == null) {
            return false;
        }
        // mkdir creates only this last directory, not any missing parents.
        File sdCardDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ExampleStudio");
        if (!sdCardDir.exists()) sdCardDir.mkdir();
        String fileName = System.currentTimeMillis() + ".jpg";
        File appDir = new File(sdCardDir, fileName);
        try
        {
            FileOutputStream fos = new FileOutputStream(appDir);
            // Re-encodes as JPEG at quality 60 into a file named by the current time in
            // milliseconds; the return value is this compress result.
            boolean result = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
            fos.flush();
            fos.close();

            // insertImage adds the picture to the media store, and the scan broadcast asks the
            // media scanner to index the saved file as well.
            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), appDir.getAbsolutePath(), fileName, null);
            mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(appDir)));

            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
