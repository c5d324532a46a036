/*
 * Stand-in for the phone engine's push-notification set-up; push services are not part of this
 * app, so it does nothing.
 */
package org.linphone.compatibility;

import android.content.Context;

public class Compatibility {
    public static void initPushNotificationService(Context context) {
    }
}
