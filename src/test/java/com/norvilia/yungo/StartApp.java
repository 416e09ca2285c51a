/*
 * Starts a local API server and points the app at it, then opens activities from the launcher
 * intent onward, for as long as each one finishes and names a next one. The last activity's decor
 * view is laid out in a fixed 1080×1920 frame. Its visible texts are printed depth-first, and its
 * drawing is saved as a PNG. Output lines are prefixed "start:" or "screen:" so they stand out in
 * the run log.
 */
package com.norvilia.yungo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvilia.yungo.stub.YungoApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test run): starts the API stand-in on a free
 * localhost port and points the app at it, then starts the app from its launcher, follows
 * the activity it opens, prints the texts of the first screen and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        YungoApiServer server = YungoApiServer.start();
        ApiRule.pointAppAt(server.baseUrl());
        System.out.println("start: API stand-in at " + server.baseUrl());
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity activity = null;
        while (intent != null) {
            System.out.println("start: " + intent.getComponent().getClassName());
            activity = Screen.open(intent).get();
            ShadowLooper.idleMainLooper();
            // A finishing activity is treated as a redirect, and its next started activity becomes
            // the next intent. A screen that stays open ends the loop, and so does a finishing one
            // that started nothing, since getNextStartedActivity then gives null.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
        View root = activity.getWindow().getDecorView();
        // Measure and layout are forced by hand with EXACTLY specs so every view has a size to
        // print and draw at, whatever the window reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        print(root);
        // The ARGB_8888 bitmap matches the layout frame, so the whole screen fits; the NATIVE
        // graphics mode on the class makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screen saved to " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree, so INVISIBLE and GONE
     * branches print nothing; TextViews with empty text are left out.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
