/*
 * Drives PIPManager through a game's typical call sequence on a device that reports PiP, and
 * prints what happens at each step without asserting anything. It reuses the helpers in
 * PIPManagerTest to set the feature and to drain the player's log.
 */
package com.misaren.pipplugin;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A game's part on a device with PiP. Run it with: mvn -q test -Dtest=PiPExample */
@RunWith(RobolectricTestRunner.class)
public class PiPExample {
    @Test
    public void play() {
        PIPManagerTest.hasPiP(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.misaren.pipplugin");
        // Built from the launch intent, so the manifest's launcher entry is the activity that
        // starts.
        PIPManager game = Robolectric.buildActivity(PIPManager.class, launch).setup().get();
        System.out.println("launched " + launch.getComponent().getShortClassName() + ": player told " + PIPManagerTest.told());
        PIPManager.receiveUnityActivity(game);
        System.out.println("IsCanEnterPiPMode() = " + game.IsCanEnterPiPMode());
        game.SetOnPauseEnterPiPMode(true);
        game.EnterPiPMode();
        System.out.println("EnterPiPMode(): in PiP = " + game.isInPictureInPictureMode());
        game.onPictureInPictureModeChanged(true);
        // Because told() drains the log, each print shows only messages logged since the previous
        // print.
        System.out.println("PiP window shown: player told " + PIPManagerTest.told());
        game.onPictureInPictureModeChanged(false);
        System.out.println("PiP window left: player told " + PIPManagerTest.told());
    }
}
