/*
 * Lets a Unity game run in Android picture-in-picture and keep playing in the small window. Static
 * flags shared by all calls hold the game's opt-in, device support and lifecycle facts. From
 * Android 12, SetPiPOption switches system auto-enter on or off; on Android 8 to 11,
 * onUserLeaveHint enters PiP itself. The lifecycle callbacks resume the Unity player and give it
 * window focus when the activity is in, or has just entered, PiP. SetOnPauseEnterPiPMode is how
 * the game opts in.
 */
package com.misaren.pipplugin;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.Rational;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class PIPManager extends UnityPlayerActivity {
    /**
     * Opt-in to PiP on leaving; SetPiPOption forces it false on devices without PiP support.
     */
    private static boolean isEnterPiPMode = false;
    private static boolean isCanEnterPiPMode = false;
    /**
     * True once onUserLeaveHint has entered PiP itself; the next onPause uses it and clears it.
     */
    private static boolean needResumeByPip = false;
    /**
     * Set in onStop so that a later pause while in PiP resumes the stopped player.
     */
    private static boolean isOnStop = false;
    private static final String TAG = "PIPManager";

    public PIPManager() {
    }

    /**
     * Turns the opt-in off until SetOnPauseEnterPiPMode is called again.
     */
    public static void receiveUnityActivity(Activity act) {
        isEnterPiPMode = false;
    }

    /**
     * Stores the opt-in and applies it at once, which may clear it again if PiP is unsupported.
     */
    public void SetOnPauseEnterPiPMode(boolean value) {
        isEnterPiPMode = value;
        SetPiPOption();
    }

    /**
     * The 16:9 window animates from the hint rectangle (335,1042)-(670,1230), which is 335 by 188
     * pixels and also close to 16:9.
     */
    public void EnterPiPMode() {
        Rational aspectRatio = new Rational(16, 9);
        Rect sourceRect = new Rect();
        sourceRect.left = 335;
        sourceRect.top = 1042;
        sourceRect.right = 670;
        sourceRect.bottom = 1230;
        PictureInPictureParams params = new PictureInPictureParams.Builder()
                .setAspectRatio(aspectRatio)
                .setSourceRectHint(sourceRect)
                .build();
        UnityPlayer.currentActivity.enterPictureInPictureMode(params);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // The flags are static, so running this on every start makes a recreated activity pick up
        // the current opt-in.
        SetPiPOption();
        mUnityPlayer.resume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
        mUnityPlayer.resume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mUnityPlayer.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        isOnStop = true;
        mUnityPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // isInPictureInPictureMode is only available from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "onPause isInPictureInPictureMode : " + this.isInPictureInPictureMode());
        }

        // Below Android 12, after a manual entry the player is resumed and focused so the game
        // keeps running in the PiP window. Both flags are then reset, so this happens once per
        // entry.
        if (needResumeByPip) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                mUnityPlayer.resume();
                mUnityPlayer.windowFocusChanged(true);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "onPause needResumeByPip : " + needResumeByPip + " | isInPictureInPictureMode : " + isInPictureInPictureMode());
            }

            needResumeByPip = false;
            isOnStop = false;
        }

        // The block above has already cleared needResumeByPip, so on Android 8+ any pause in PiP
        // that follows a stop resumes the player once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !needResumeByPip) {
            if (this.isInPictureInPictureMode()) {
                if (isOnStop) {
                    mUnityPlayer.resume();
                    mUnityPlayer.windowFocusChanged(true);
                    isOnStop = false;
                }
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Log.d(TAG, "onPictureInPictureModeChanged isInPictureInPictureMode : " + isInPictureInPictureMode);
        Log.d(TAG, "onPictureInPictureModeChanged isInPictureInPictureMode() : " + this.isInPictureInPictureMode());

        // On entry the params become 16:9 with an empty hint and the player is resumed and
        // focused. On exit they are reset with no aspect ratio.
        if (isInPictureInPictureMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                        .setSourceRectHint(new Rect())
                        .setAspectRatio(new Rational(16, 9))
                        .build();

                UnityPlayer.currentActivity.setPictureInPictureParams(params);
            }

            mUnityPlayer.resume();
            mUnityPlayer.windowFocusChanged(true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                        .setSourceRectHint(new Rect())
                        .build();

                UnityPlayer.currentActivity.setPictureInPictureParams(params);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Manual entry is used only on Android 8 to 11. From Android 12, the auto-enter set in
        // SetPiPOption takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            Log.d(TAG, "onUserLeaveHint | isInPictureInPictureMode() : " + this.isInPictureInPictureMode() + " | isEnterPiPMode : " + isEnterPiPMode);

            // needResumeByPip tells the onPause that follows that this entry came from here.
            if (isEnterPiPMode && !isInPictureInPictureMode()) {
                EnterPiPMode();
                needResumeByPip = true;
            } else {
                needResumeByPip = false;
            }
        } else {
            Log.d(TAG, "onUserLeaveHint | Build.VERSION : " + Build.VERSION.SDK_INT);
        }
    }

    public boolean IsCanEnterPiPMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;

        return UnityPlayer.currentActivity.getApplication().getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public void SetPiPOption() {
        // The assignment inside the condition stores the support result.
        if ((isCanEnterPiPMode = IsCanEnterPiPMode())) {
            if (isEnterPiPMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PictureInPictureParams params = new PictureInPictureParams.Builder()
                            .setAutoEnterEnabled(true)
                            .build();

                    UnityPlayer.currentActivity.setPictureInPictureParams(params);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PictureInPictureParams params = new PictureInPictureParams.Builder()
                            .setAutoEnterEnabled(false)
                            .build();

                    UnityPlayer.currentActivity.setPictureInPictureParams(params);
                }
            }
        } else {
            // Without support the opt-in is forced off, so onUserLeaveHint never tries to enter
            // PiP.
            isEnterPiPMode = false;
        }
    }
}
