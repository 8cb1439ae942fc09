// Stand-in for the Unity engine, which is a host that is not rebuilt here: only the members that
// the plug-ins use.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The running game activity; UnityPlayerActivity sets it when it is created. */
    public static Activity currentActivity;

    /** Logs under the tag "Unity" what would reach the game object's method. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Unity calls the named method; here nothing reaches the game.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
