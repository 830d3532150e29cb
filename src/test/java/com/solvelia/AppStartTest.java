/*
 * Checks that the test application is EveyApp and that a freshly set up LauncherActivity starts
 * AppIntroActivity as its next screen.
 */
package com.solvelia;

import android.content.Intent;
import android.os.Looper;

import com.solvelia.activity.AppIntroActivity;
import com.solvelia.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start command: EveyApp and LauncherActivity start, and the launcher opens its next screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheIntroOnTheFirstRun() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof EveyApp);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Advances the main looper 100 ms per round, up to 50 rounds or 5 seconds of looper time,
        // until the launcher finishes.
        for (int i = 0; i < 50 && !launcher.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            android.os.SystemClock.sleep(0);
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("LauncherActivity opened " + next.getComponent().getShortClassName());
        // The launcher's next started activity must be the intro. If the launcher started nothing,
        // the lookup fails on a null intent.
        assertEquals(AppIntroActivity.class.getName(), next.getComponent().getClassName());
    }
}
