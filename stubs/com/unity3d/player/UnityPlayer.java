// Stand-in for Unity's player: it logs what it is told. Not shipped; the game's Unity build has it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public void resume() {
        Log.d("UnityPlayer", "resume");
    }

    public void pause() {
        Log.d("UnityPlayer", "pause");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d("UnityPlayer", "windowFocusChanged " + hasFocus);
    }
}
