/*
 * Shared setup and helpers for the app's tests. Before each test the "com.norrarel" preferences
 * are cleared and pointed at a stub server that serverUrl starts once per JVM. Helpers act like a
 * user, through launch, type and click, and click and next wait in finishTasks until the task's
 * progress dialog is gone, so assertions read finished state. next opens whatever activity the app
 * last asked for, which is how tests move between screens.
 */
package com.norrarel.uptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app against the monitoring service's replacement in stubs/, started once per run on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class UptimeTestBase {

    /**
     * Handle to the app's preferences, fetched again for each test.
     */
    SharedPreferences prefs;

    @Before
    public void pointAtReplacement() throws Exception {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.norrarel", Context.MODE_PRIVATE);
        // Clearing first means no account or server key survives from an earlier test.
        prefs.edit().clear().putString("ServerUrl", serverUrl()).commit();
    }

    /**
     * synchronized together with the stub.url system property makes the stub start only once per
     * JVM; later calls return the stored URL.
     */
    static synchronized String serverUrl() throws Exception {
        if (System.getProperty("stub.url") == null) {
            int port;
            // Binding port 0 and closing again yields a free port number for the stub to bind.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // Runs the stub's single source file with the JVM running the tests, passing the port
            // and 3600; its output goes to target/stub.log.
            Process stub = new ProcessBuilder(java, "stubs/MonitorServer.java", String.valueOf(port), "3600")
                    .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
            // The shutdown hook stops the stub when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            // Polls with a socket until the stub accepts: up to 302 attempts 100 ms apart, about
            // 30 s, before the last connection error is thrown.
            for (int i = 0; ; i++) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException notYet) {
                    if (i > 300) throw notYet;
                    Thread.sleep(100);
                }
            }
            System.setProperty("stub.url", "http://127.0.0.1:" + port + "/monitor/api/");
        }
        return System.getProperty("stub.url");
    }

    /** Registers a new account through the app's own web service call; returns its email. */
    String newAccount(String password) throws Exception {
        // nanoTime gives a fresh address for each call within the run.
        String email = "user." + System.nanoTime() + "@example.com";
        JSONObject answer = new JSONObject(new WebServiceAdapter().getJSONFromUrl(serverUrl()
                + "userapi.php?tag=register&email=" + email + "&app_password=" + Uri.encode(password)
                + "&name=Acme&mobile=555&firstname=Ann&lastname=Lee"));
        assertEquals("1", answer.getString("success"));
        return email;
    }

    /** Starts the launcher activity as Android does. */
    static LoginActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", start);
        // The launch intent is only checked to exist; the activity built is always LoginActivity,
        // given that intent.
        return (LoginActivity) Robolectric.buildActivity(LoginActivity.class, start).setup().get();
    }

    /** Logs in from the launcher and returns the monitor list that it opens. */
    ActivityController<MonitorListActivity> logIn(String email, String password) {
        LoginActivity login = launch();
        type(login, R.id.txt_email_login, email);
        type(login, R.id.txt_password_login, password);
        // click waits for loginUser; next then fails with "no activity started" if the login did
        // not open the list.
        click(login, R.id.btn_login_login);
        return next(login);
    }

    /** Starts the activity that the app last asked for, with the app's intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) {
        // Takes the latest intent the activity's shadow recorded; its component's class name picks
        // which activity to build.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup runs create, start and resume, then finishTasks waits for any task the new
            // screen started.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            finishTasks();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Waits so any task started by the click has finished before the caller asserts.
        finishTasks();
    }

    static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // null when the field shows no error.
        return error == null ? null : error.toString();
    }

    static String toast() {
        // null when no toast has shown in this test.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the app's AsyncTasks run on their own threads until their progress dialog is dismissed. */
    static void finishTasks() {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idling runs callbacks posted to the main thread, including onPostExecute, which
            // dismisses the dialog.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // No dialog at all, or one already dismissed, ends the wait, so a task that never
            // shows a dialog is not waited for.
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            // A 30 s limit keeps the wait from hanging when a task never finishes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("task did not finish");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
