/*
 * Resolves the launcher intent from the package manager and opens that activity with no token
 * stored. It then checks that the activity starts the sign-up screen and finishes itself.
 */
package com.norvilia.yungo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norvilia.yungo.view.signup.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts whatever the manifest declares as MAIN/LAUNCHER. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherWithoutTokenOpensSignup() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Fails with this message when the manifest declares no launcher activity, rather than
        // failing later inside Screen.open.
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        Activity a = Screen.open(launch).get();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        // Starting sign-up is not enough: the launcher activity must also be finishing.
        assertTrue(a.isFinishing());
    }
}
