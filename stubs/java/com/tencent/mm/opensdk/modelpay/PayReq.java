// Stand-in for the WeChat OpenSDK (not the real SDK): only the members the SDK calls; WeChat is never installed here.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public boolean checkArgs() {
        return appId != null && !appId.isEmpty() && partnerId != null && prepayId != null && nonceStr != null
            && timeStamp != null && packageValue != null && sign != null;
    }
}
