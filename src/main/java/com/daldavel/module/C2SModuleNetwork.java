package com.daldavel.module;

/** Network switches the engine sets at Initialize. */
public class C2SModuleNetwork {
    // log the bridge's requests
    public static boolean isShowLog = false;
    // use the staging servers (the Sns section's useStaging)
    public static boolean useStaging = false;
}
