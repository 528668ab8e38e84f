package com.daldavel.module;

/** The result of one engine call: its data, and an error (null or Success when it worked). */
public interface C2SModuleCompletionHandler {
    void onComplete(C2SModuleArgument rsArg, C2SModuleError rsError);
}
