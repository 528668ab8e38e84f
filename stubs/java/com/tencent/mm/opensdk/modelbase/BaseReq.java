// Stand-in for the WeChat OpenSDK (not the real SDK): only the members the SDK calls; WeChat is never installed here.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    public boolean checkArgs() { return true; }
}
