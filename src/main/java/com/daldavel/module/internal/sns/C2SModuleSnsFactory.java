package com.daldavel.module.internal.sns;

import com.daldavel.module.C2SModuleSns;

/** Makes the sign-in module; null would mean the engine build left it out. */
public class C2SModuleSnsFactory {
    public static C2SModuleSns create() {
        return new C2SModuleSns();
    }
}
