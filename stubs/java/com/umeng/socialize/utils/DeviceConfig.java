// Stand-in for com.umeng.socialize.utils.DeviceConfig (Umeng share SDK, not served): the application context
// that UMShareAPI.get keeps.
package com.umeng.socialize.utils;

import android.content.Context;

public class DeviceConfig {

    public static Context context;
}
