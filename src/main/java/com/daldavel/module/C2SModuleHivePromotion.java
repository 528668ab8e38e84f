package com.daldavel.module;

/**
 * The engine's HivePromotion section. It has nothing to start beyond keeping its section, so initialize
 * answers Success.
 */
public class C2SModuleHivePromotion extends C2SModule {

    private C2SModuleArgument argument = new C2SModuleArgument();

    public C2SModuleError initialize(C2SModuleArgument arg) {
        if (arg != null) argument = arg;
        return new C2SModuleError();
    }

    public C2SModuleArgument getArgument() {
        return argument;
    }
}
