package com.daldavel.module;

/** The app id the engine bridge runs under (the platform app id, or the package name). */
public class C2SModuleAppInfo {
    private static final C2SModuleAppInfo INSTANCE = new C2SModuleAppInfo();

    private String appId = "";

    public static C2SModuleAppInfo getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId == null ? "" : appId;
    }
}
