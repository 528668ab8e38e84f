package com.daldavel.module;

/**
 * The engine's Inapp section. It has nothing to start beyond keeping its section, so initialize
 * answers Success.
 */
public class C2SModuleInapp extends C2SModule {
    // true when the store finishes starting later and completes Initialize itself
    public boolean asyncInitialize = false;
    private C2SModuleArgument argument = new C2SModuleArgument();

    public C2SModuleError initialize(C2SModuleArgument arg) {
        if (arg != null) argument = arg;
        return new C2SModuleError();
    }

    public C2SModuleArgument getArgument() {
        return argument;
    }
}
