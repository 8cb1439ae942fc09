// Stand-in for the Unity engine, which is a host that is not rebuilt here: the game's activity,
// which only makes itself UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unity's activity also creates its player view here.
        UnityPlayer.currentActivity = this;
    }
}
