// Stand-in for the WeChat OpenSDK (not the real SDK): only the members the SDK calls; WeChat is never installed here.
package com.tencent.mm.opensdk.constants;

public final class Build {
    public static final int PAY_SUPPORTED_SDK_INT = 570425345;

    private Build() {}
}
