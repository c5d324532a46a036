/*
 * Shared set-up for the app's Robolectric tests: each test gets a fresh OperatorServer and known
 * Common values, and the helpers drive screens the way a user would. startServer runs before every
 * test and stopServer after it. waitFor and its wrappers pump the main looper so that RequestTask
 * replies reach their callbacks while the test thread waits. Tests change the server's data
 * through server and read the screens through their views.
 */
package com.jalvoria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvoria.stub.OperatorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Starts the operator-server stand-in, points the app at it through setting.dat, and does the
 * host's part (the SIP service) before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected OperatorServer server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The settings file below is built from getPort, so whatever port the server has bound is
        // the one the app uses.
        server = new OperatorServer(0, null);
        server.start();
        // Common's fields are static; setting them back here keeps one test's sign-in or call
        // state from reaching the next.
        Common.iAccount = "";
        Common.iPassword = "";
        Common.iMyPhoneNumber = "";
        Common.iCallType = 2;
        Common.iCallNumber = "";
        Common.iCallName = "";
        Common.SHOW_KEYBOARD = 1;
        Common.smsvalidate = 0;
        Common.iCallIPprf = "";
        Common.iCallIPdiv = "";
        Common.iCallShowNumber = 0;
        Common.iUseCallType = 0;
        Common.ch_list_item_local = 2;
        // Comes after server.start because the URL needs the server's port.
        FilesUtil.writeFiles(app, Common.FILENAMEDAT,
                "serverurl=http://127.0.0.1:" + server.getPort(), 0);
        Common.InitSettingsFile(app, 0);
        Robolectric.setupService(LinphoneService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as replies come back from the server. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Each round runs what the main looper has queued, such as
        // onPostExecute, and then sleeps 10 ms so background threads can move on.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that already holds
            // passes at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static Intent waitForStarted(Activity activity) {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for a toast with the given text. */
    protected void waitForToast(int res) {
        String text = app.getString(res);
        // Compares only the latest toast, so a toast shown before this call with the same text
        // already satisfies it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks the view that shows text, as a user taps a button by its label. */
    protected static void clickText(Activity a, String text) {
        assertTrue(clickText(a.getWindow().getDecorView(), text));
    }

    private static boolean clickText(View v, String text) {
        // contentEquals needs the whole text to match exactly; the first match in depth-first
        // order is the one clicked.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            // performClick returns true only when a click listener ran, so the assertion fails for
            // a label with no action.
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // Fails when the view has no click listener; a missing id throws a NullPointerException
        // instead.
        assertTrue(v.performClick());
    }
}
