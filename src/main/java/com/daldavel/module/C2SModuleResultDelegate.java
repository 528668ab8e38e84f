package com.daldavel.module;

/** The engine's one receiver for results of calls made without their own handler. */
public interface C2SModuleResultDelegate {
    void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error);
}
