// Stand-in for the WeChat OpenSDK (not the real SDK): only the members the SDK calls; WeChat is never installed here.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String prepayId;
    public String returnKey;
    public String extData;
}
