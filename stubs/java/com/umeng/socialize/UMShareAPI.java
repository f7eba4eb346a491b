// Stand-in for com.umeng.socialize.UMShareAPI (Umeng share SDK, not served): get() keeps the application
// context in DeviceConfig.context, as the real SDK does.
package com.umeng.socialize;

import android.content.Context;

import com.umeng.socialize.utils.DeviceConfig;

public class UMShareAPI {

    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        DeviceConfig.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }
}
