/*
 * Stand-in for the SIP phone service, a device-side engine that is not part of this app. It only
 * records that it runs and which screen incoming calls would open.
 */
package org.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LinphoneService extends Service {
    private static LinphoneService instance;
    private Class<? extends Activity> incomingReceivedActivity;

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Only stores the class; unlike the real service, nothing here opens it when a call comes in.
     */
    public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
        incomingReceivedActivity = activity;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
