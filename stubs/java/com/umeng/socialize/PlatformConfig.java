// Stand-in for com.umeng.socialize.PlatformConfig (Umeng share SDK, not served): keeps the app keys that
// ShareAction names when it shares.
package com.umeng.socialize;

public class PlatformConfig {

    static String weixinId;
    static String weixinSecret;
    static String qqId;
    static String qqKey;

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
    }

    public static void setQQZone(String id, String key) {
        qqId = id;
        qqKey = key;
    }
}
