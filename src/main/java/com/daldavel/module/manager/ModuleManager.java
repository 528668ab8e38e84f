package com.daldavel.module.manager;

/** The servers ActiveUser can start against. */
public class ModuleManager {
    public enum SERVER_STATE {
        LIVE_SERVER,
        STAGING_SERVER,
        SANDBOX_SERVER
    }
}
