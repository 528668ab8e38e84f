package com.daldavel.module;

/**
 * The engine's social sign-in module. Startup ends here: PGSLoginProcInternal hands the engine the
 * sign-in state and the device id as the result of the pending Initialize.
 */
public class C2SModuleSns extends C2SModule {
    public interface C2SModuleSnsInitCompletionHandler {
        void onComplete(C2SModuleError error);
    }

    public boolean isShowLog = false;

    private C2SModuleArgument argSns = new C2SModuleArgument();

    /** Keeps the Sns section; nothing else has to start, so it answers Success at once. */
    public void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler handler) {
        if (arg != null) argSns = arg;
        if (handler != null) handler.onComplete(new C2SModuleError());
    }

    public C2SModuleArgument getArgument() {
        return argSns;
    }

    /** Completes the pending Initialize with [arg] (isAuthorized, autoLoginType, did). */
    public void PGSLoginProcInternal(C2SModuleArgument arg, C2SModuleCompletionHandler compl) {
        C2SModuleArgument result = new C2SModuleArgument();
        if (arg != null) result.putAll(arg);
        completionHandlerList.Pop(C2SModuleApi.SocialInitialize, result, new C2SModuleError());
        if (compl != null) compl.onComplete(result, new C2SModuleError());
    }
}
