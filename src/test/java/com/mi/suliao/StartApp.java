/*
 * Runs the app outside a device by handing the nested Robolectric test to JUnitCore from a plain
 * main method. main first checks that the launcher class can be loaded, then runs Run, prints each
 * failure's trace and turns success into the exit status. Run.start walks the chain of activities
 * and calls show on each one. show idles the main looper, then texts walks the view tree
 * depth-first and prints the non-empty text of every shown TextView.
 */
package com.mi.suliao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command: runs the app in Robolectric, its host here. The manifest's application
 * starts, LauncherActivity is launched, the main looper runs past the splash and each activity
 * started after it is followed; each screen's visible texts are printed and a PNG of the last
 * screen is written to target/start.png.
 */
public class StartApp {
    static final String LAUNCHER = "com.mi.suliao.business.activity.LauncherActivity";

    public static void main(String[] args) {
        try {
            // Loading with initialize set to false only checks that the class exists, without
            // running its static initializers. A missing class ends the run with status 1 before
            // any Robolectric setup happens.
            Class.forName(LAUNCHER, false, StartApp.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            System.out.println("The app isn't in the build yet: " + LAUNCHER + " doesn't compile.");
            System.exit(1);
        }
        // Running through JUnitCore lets @RunWith build the Robolectric sandbox; calling start
        // directly would have no Android environment.
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed, so a calling script can check the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws Exception {
            // The application's shadow is what records activities started from any screen, so the
            // loop below reads it from there.
            Application app = RuntimeEnvironment.getApplication();
            Activity activity = Robolectric.setupActivity(Class.forName(LAUNCHER).asSubclass(Activity.class));
            show(activity);
            // At most ten hops are followed, so screens that keep starting each other still end.
            // Each round advances the virtual clock 2000 ms so delayed work such as a splash timer
            // fires, and the loop stops as soon as nothing new was started.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
                // getNextStartedActivity consumes the intent it returns, so each started activity
                // is launched only once.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    break;
                }
                ComponentName component = next.getComponent();
                // Robolectric records started activities but does not launch them, so the activity
                // is built here. Building it with the same intent gives it the extras it was
                // started with.
                activity = Robolectric.buildActivity(
                        Class.forName(component.getClassName()).asSubclass(Activity.class), next).setup().get();
                show(activity);
            }
            // A last 500 ms lets the final screen's pending posts run before it is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            View root = activity.getWindow().getDecorView();
            // A view that was never laid out reports 0 width or height, and createBitmap rejects
            // 0, so max(..., 1) keeps the image at least 1x1. The native graphics mode makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory; if target does not exist,
            // FileOutputStream throws FileNotFoundException.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + png.getPath());
        }

        private static void show(Activity activity) {
            // Running the tasks already due first means views filled in by posted work show their
            // text.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getClass().getName());
            texts(activity.getWindow().getDecorView());
        }

        private static void texts(View view) {
            // isShown is false when the view or any ancestor is not visible, so a hidden subtree
            // is skipped whole.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    System.out.println("  " + text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    texts(group.getChildAt(i));
                }
            }
        }
    }
}
