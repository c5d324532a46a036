/*
 * Test entry point for looking at the app's first screen under Robolectric, without a device.
 * start writes the settings file with the chosen server URL, loads it into Common and starts the
 * SIP service. It then builds and fully sets up whichever activity the manifest marks as launcher,
 * and dumps that activity's view tree to standard output.
 */
package com.jalvoria;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity with the
 * app pointed at the server in -Dserverurl (setting.dat), and prints each view's id and text.
 * Run: mvn -q test -Dtest=AppHost -Dserverurl=http://127.0.0.1:9999
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before InitSettingsFile runs, so the settings it loads include this server URL.
        FilesUtil.writeFiles(app, Common.FILENAMEDAT,
                "serverurl=" + System.getProperty("serverurl", "http://127.0.0.1:9999"), 0);
        Common.InitSettingsFile(app, 0);
        Robolectric.setupService(LinphoneService.class);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(
                launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View v) {
        // Keeps only ids from the app's own resources, whose package byte is 0x7f, so that
        // getResourceEntryName can name them.
        if (v.getId() != View.NO_ID && v.getId() >>> 24 == 0x7f) {
            CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
            CharSequence hint = v instanceof TextView ? ((TextView) v).getHint() : null;
            // The hint shows in brackets only when the text is empty.
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + ": " + text
                    + (hint != null && text.length() == 0 ? " [" + hint + "]" : ""));
        } else if (v instanceof TextView) {
            // Views with no id or a framework id are printed by their text alone.
            System.out.println("(" + ((TextView) v).getText() + ")");
        }
        if (v instanceof ViewGroup) {
            // Children print after their parent, depth first, in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
