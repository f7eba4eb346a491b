// Stand-in for com.tencent.mm.opensdk.modelbase.BaseReq (WeChat open SDK, not served): a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {

    public String transaction;
    public String openId;

    public abstract int getType();
}
