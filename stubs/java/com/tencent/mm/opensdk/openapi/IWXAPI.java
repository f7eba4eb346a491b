// Stand-in for com.tencent.mm.opensdk.openapi.IWXAPI (WeChat open SDK, not served): the calls the app makes;
// WXAPIFactory makes the working one.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
