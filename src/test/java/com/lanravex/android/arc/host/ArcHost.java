/*
 * Starts InitActivity from a launcher intent and waits up to 15 seconds for the first activity it
 * launches. It builds that screen from the launched intent, prints the visible texts of its decor
 * view and renders it into a PNG. The WebStandIn URL is stored as the webServerHostAndPort default
 * before launch, so the app's requests go to it.
 */
package com.lanravex.android.arc.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravex.android.arc.InitActivity;
import com.lanravex.android.arc.stub.WebStandIn;
import com.lanravex.android.arc.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: starts the app under Robolectric against the stand-ins of stubs/, follows the start
 * from the launcher intent to the main screen, prints the texts on screen and writes
 * target/screen.png. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArcHost {

    @Test
    public void start() throws Exception {
        WebStandIn web = new WebStandIn();
        PrefsHelper.putDefaultPref(RuntimeEnvironment.getApplication(), "webServerHostAndPort", web.url());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), InitActivity.class);
        Activity activity = Robolectric.buildActivity(InitActivity.class, launcher).setup().get();
        Intent next = null;
        // Each pass idles the main looper for 100 ms of emulated time, checks for a started
        // activity, then sleeps 50 ms of real time so work on other threads can progress. The loop
        // gives up after 15 s of wall time.
        for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        // With no launched screen, the init screen itself is printed and drawn.
        if (next != null) {
            // The class is read from the intent's component, so this expects an explicit intent.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // Measured and laid out at exactly 1080 by 1920 before drawing; a root that has not been
        // laid out has no size and would draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
        web.stop();
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed; empty texts are not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
