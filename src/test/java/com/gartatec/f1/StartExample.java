/*
 * Boots the app's launcher activity under Robolectric, then calls both plug-in classes the way a
 * host script would and prints each result instead of asserting it. The launcher is found through
 * the package manager's launch intent, so the run follows whichever activity the manifest marks as
 * launcher. The F1PluginTool instance comes from UnityPlayer.currentActivity, which is read only
 * after that activity has been set up. PluginTool is created after the activity is up, the same
 * order its own tests use.
 */
package com.gartatec.f1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gartatec.f1.f1plugintool.F1PluginTool;
import com.lansarix.p1.PluginTool;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Plays the Unity host for one run: launches the manifest's launcher activity, then calls the
 * plug-ins as a game's scripts do and prints what they return. Started by the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no activity declares the launcher category,
        // and the next line would then throw a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start and resume, so whatever the activity does on launch has
        // happened before currentActivity is read.
        Robolectric.buildActivity(launcher, launch).setup();

        // The cast throws ClassCastException if the manifest's launcher is not an F1PluginTool.
        F1PluginTool game = (F1PluginTool) UnityPlayer.currentActivity;
        System.out.println("F1PluginTool.Init: " + game.Init());
        game.UnityFunc("GameManager", "OnNative");
        game.CallUnity("hello from the plug-in");
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        // CallUnity is observed through the log tag "Unity"; the last entry under that tag is the
        // message just sent.
        System.out.println("reached Unity: " + unity.get(unity.size() - 1).msg);
        System.out.println("model: " + game.GetMobilePhoneMode() + ", Android " + game.getAndroidVersion()
                + ", 64-bit: " + game.is64Bit() + ", refresh rate: " + game.GetRefreshRate());
        System.out.println("version code: " + game.getVersionCode(game) + ", memory: " + game.GetRomSpace());

        PluginTool tool = new PluginTool();
        System.out.println("PluginTool.Init: " + tool.Init());
        System.out.println("package: " + tool.GetPackageName() + ", version: " + tool.GetBundleVersion()
                + " (" + tool.GetBundleVersionCode() + ")");
        System.out.println("net state: " + tool.GetNetState() + ", SD card: " + tool.GetSDCardPath()
                + ", free: " + tool.GetFreeSize());
        System.out.println("memory: " + tool.GetAvailMemory() + " of " + tool.GetTotalMemory());
    }
}
