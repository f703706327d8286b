/*
 * Starts the app the way the launcher does under Robolectric and reports which screen the user
 * lands on. It builds SplashActivity from a MAIN/LAUNCHER intent, then builds each activity the
 * app started in turn, letting the main looper settle after each one, so the last one built is the
 * screen in front. It prints that activity, its visible fragments and every shown non-empty text,
 * then draws the decor view into a bitmap and writes it to target/start.png. Paused looper mode
 * means posted work runs only when settle idles the looper, and native graphics mode lets draw
 * produce real pixels.
 */
package com.pridalio.storyrbt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pridalio.storyrbt.backend.BackendStandIn;
import com.pridalio.storyrbt.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches SplashActivity as the launcher would, with the backend stand-in running, lets the
 * main looper settle, prints the visible screen and writes it to target/start.png. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {

    @Test
    public void start() throws Exception {
        // Prints the base URL of the shared BackendStandIn that the app's calls go to.
        System.out.println("Backend stand-in: " + BackendStandIn.shared().baseUrl());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        settle();
        Intent next;
        // getNextStartedActivity removes each recorded intent as it returns it, so the loop ends
        // once the chain of starts stops.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // The class comes from the intent's component name, so any activity the app starts can
            // be built, not just a fixed list.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity)
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                if (f.isVisible())
                    System.out.println("Fragment: " + f.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // Clamped to at least 1 because createBitmap rejects a width or height of 0, which a view
        // that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * 20 rounds of idling plus 100 ms of sleep, about 2 s in total, give replies finishing on
     * background threads time to post to the main looper and run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Walks the tree depth first and skips a hidden view together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
