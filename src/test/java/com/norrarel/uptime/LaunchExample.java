/*
 * Sets up the app's launcher activity in Robolectric and prints the visible text of its first
 * screen, first storing the server.url system property as ServerUrl in the "com.norrarel"
 * preferences when it is given.
 */
package com.norrarel.uptime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric, as Android's launcher does, and prints its first screen.
 * Run by the README's start command, not by the plain test run; -Dserver.url points the app at a server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server.url");
        if (server != null) {
            app.getSharedPreferences("com.norrarel", Context.MODE_PRIVATE).edit().putString("ServerUrl", server).commit();
        }
        // The launcher class comes from the package manager's launch intent, so the manifest
        // decides which screen starts.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, start).setup().get();
        // Idling the main looper runs anything the activity posted during setup before printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + launcher.getSimpleName() + " against " + server);
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints each shown TextView, EditText and Button included
     * since they extend it, as its class, text and, when present, hint in brackets.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + " " + (text.getHint() == null ? "" : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
