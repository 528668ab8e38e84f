package com.daldavel.module;

/** The engine's Push section; it keeps its section, and initialize answers Success. */
public class C2SModulePush extends C2SModule {
    private C2SModuleArgument argument;

    public C2SModulePush(C2SModuleArgument arg) {
        argument = arg == null ? new C2SModuleArgument() : arg;
    }

    public C2SModuleError initialize(C2SModuleArgument arg) {
        if (arg != null) argument = arg;
        return new C2SModuleError();
    }

    public C2SModuleArgument getArgument() {
        return argument;
    }
}
