// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi), written from this project's
// caller App.onCreate. The stand-in map needs no native engine, so initialising only keeps the
// application context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context sContext;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }
}
