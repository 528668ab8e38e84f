package com.daldavel.module;

/** The engine's Tracking section, kept as given. */
public class C2SModuleTracker extends C2SModule {
    private final C2SModuleArgument argument;

    public C2SModuleTracker(C2SModuleArgument arg) {
        argument = arg == null ? new C2SModuleArgument() : arg;
    }

    public C2SModuleArgument getArgument() {
        return argument;
    }
}
