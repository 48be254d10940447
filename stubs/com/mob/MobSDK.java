// Stand-in for the MobSDK entry point of ShareSDK (com.mob.MobSDK), written from this project's
// caller App.onCreate. The stand-in platforms need no set-up, so init only keeps the application
// context.
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context sContext;

    private MobSDK() {
    }

    public static void init(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }
}
