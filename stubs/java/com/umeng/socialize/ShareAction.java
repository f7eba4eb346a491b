// Stand-in for com.umeng.socialize.ShareAction (Umeng share SDK, not served): no share service can be reached,
// so share() logs what would be shared and tells the listener it started and succeeded.
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private static final String TAG = "ShareAction";

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMWeb web;
    private String text;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        if (listener != null) {
            listener.onStart(platform);
        }
        boolean weixin = platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE;
        Log.i(TAG, activity.getClass().getSimpleName() + " shares to " + platform + " (app "
                + (weixin ? PlatformConfig.weixinId : PlatformConfig.qqId) + "): web=" + web + " text=" + text);
        if (listener != null) {
            listener.onResult(platform);
        }
    }
}
