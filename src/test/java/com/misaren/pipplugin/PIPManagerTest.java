/*
 * Tests PIPManager under Robolectric by checking two things: the messages logged under the
 * "UnityPlayer" tag, and the PiP parameters the activity last set. Before each test, PIPManager's
 * static flags are reset, the device reports the PiP feature, and a fresh activity is built. Tests
 * then drive lifecycle steps through the controller or call the activity's public methods
 * directly. ParamsShadow records the parameters, and told() drains the log so each assertion sees
 * only messages since the previous drain.
 */
package com.misaren.pipplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Rational;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PIPManagerTest.ParamsShadow.class)
public class PIPManagerTest {
    /** Keeps the last PiP parameters, which Robolectric does not record. */
    @Implements(Activity.class)
    public static class ParamsShadow extends ShadowActivity {
        /**
         * Static so tests can read it through the class; it holds only the most recent call's
         * argument.
         */
        static PictureInPictureParams last;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            last = params;
        }
    }

    private ActivityController<PIPManager> controller;
    private PIPManager app;

    /** What the stand-in player was told since the last call. */
    static List<String> told() {
        // Keeps only the message text, in logged order, so the result compares directly with
        // List.of.
        List<String> said = ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg).collect(Collectors.toList());
        // Clearing means the next call returns only later messages; tests call told() on its own
        // to discard earlier output.
        ShadowLog.clear();
        return said;
    }

    static void hasPiP(boolean has) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, has);
    }

    @Before
    public void start() {
        // PIPManager keeps these flags in static fields that outlive an activity, so each is reset
        // by name before a new one is built; a rename fails only at run time.
        for (String flag : new String[] {"isEnterPiPMode", "needResumeByPip", "isOnStop"}) {
            ReflectionHelpers.setStaticField(PIPManager.class, flag, false);
        }
        hasPiP(true);
        // setup() carries the activity through create, start and resume before the test body runs.
        controller = Robolectric.buildActivity(PIPManager.class).setup();
        app = controller.get();
    }

    @Test
    public void playerFollowsTheActivity() {
        assertEquals(List.of("resume", "resume", "resume"), told());
        controller.pause().stop();
        assertEquals(List.of("pause", "pause"), told());
        controller.restart();
        assertEquals(List.of("resume", "resume"), told());
    }

    @Test
    public void launchIntentStartsPIPManagerWithPiP() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Resolved from the manifest, so this checks the launcher entry is PIPManager and declares
        // PiP support.
        Intent launch = pm.getLaunchIntentForPackage("com.misaren.pipplugin");
        assertEquals(PIPManager.class.getName(), launch.getComponent().getClassName());
        assertTrue(pm.getActivityInfo(launch.getComponent(), 0).supportsPictureInPicture());
    }

    @Test
    public void canEnterPiPModeOnlyWhereTheDeviceHasIt() {
        assertTrue(app.IsCanEnterPiPMode());
        hasPiP(false);
        assertFalse(app.IsCanEnterPiPMode());
    }

    @Test
    public void enterPiPModeNow() {
        app.EnterPiPMode();
        assertTrue(app.isInPictureInPictureMode());
    }

    @Test
    public void fromSLeavingTheAppIsLeftToAutoEnter() {
        app.SetOnPauseEnterPiPMode(true);
        // At the default SDK level, the flag shows up as the auto-enter setting of the parameters.
        assertTrue(ParamsShadow.last.isAutoEnterEnabled());
        app.SetOnPauseEnterPiPMode(false);
        assertFalse(ParamsShadow.last.isAutoEnterEnabled());
    }

    @Test
    public void belowSLeavingTheAppEntersPiPWhenOn() {
        // SDK_INT 30 is below S (31), so leaving the app goes through onUserLeaveHint instead of
        // auto-enter.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        app.SetOnPauseEnterPiPMode(false);
        // Three cases: flag off, flag on without the PiP feature, flag on with it; only the last
        // enters PiP.
        app.onUserLeaveHint();
        assertFalse(app.isInPictureInPictureMode());
        hasPiP(false);
        app.SetOnPauseEnterPiPMode(true);
        app.onUserLeaveHint();
        assertFalse(app.isInPictureInPictureMode());
        hasPiP(true);
        app.SetOnPauseEnterPiPMode(true);
        app.onUserLeaveHint();
        assertTrue(app.isInPictureInPictureMode());
        told();
        controller.pause();
        // While in PiP, pausing is expected to resume the player again and report focus.
        assertEquals(List.of("pause", "resume", "windowFocusChanged true"), told());
    }

    @Test
    public void pipWindowKeepsTheGameRunning() {
        app.EnterPiPMode();
        told();
        app.onPictureInPictureModeChanged(true);
        assertEquals(List.of("resume", "windowFocusChanged true"), told());
        // Expected parameters: a 16:9 ratio and an empty source rect hint.
        assertEquals(new Rational(16, 9), ParamsShadow.last.getAspectRatio());
        assertTrue(ParamsShadow.last.getSourceRectHint().isEmpty());
        controller.stop().pause();
        assertEquals(List.of("pause", "pause", "resume", "windowFocusChanged true"), told());
    }

    @Test
    public void receiveUnityActivityTurnsLeavingToPiPOff() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        app.SetOnPauseEnterPiPMode(true);
        // Handing over the activity after enabling the flag is expected to switch it off.
        PIPManager.receiveUnityActivity(app);
        app.onUserLeaveHint();
        assertFalse(app.isInPictureInPictureMode());
    }
}
