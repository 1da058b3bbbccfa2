/*
 * Stand-in for the voice-chat SDK's start-up call (the voice-chat service can't be had here).
 */
package com.yunva.im.sdk.lib;

import android.app.Application;
import android.util.Log;

public class YvLoginInit {
    public static void initApplicationOnCreate(Application application, String appId) {
        Log.i("YvLoginInit", "voice chat init for " + application.getPackageName() + ", app id " + appId);
    }
}
