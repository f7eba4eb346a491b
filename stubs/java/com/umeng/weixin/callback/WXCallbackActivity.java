// Stand-in for com.umeng.weixin.callback.WXCallbackActivity (Umeng share SDK, not served): the base of the app's
// WeChat entry activity; no WeChat answers come back to it here, so it is a plain Activity.
package com.umeng.weixin.callback;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
