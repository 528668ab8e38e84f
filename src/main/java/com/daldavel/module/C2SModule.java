package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;

/**
 * Base of the engine bridge's modules. The static fields are shared by every module: the engine's
 * delegate and activity, the handlers waiting for results, and the modules Initialize creates.
 * The lifecycle hooks do nothing unless a module overrides them; the engine forwards its
 * activity's lifecycle through the static On* calls, which reach every created module.
 */
public abstract class C2SModule {
    public static C2SModuleResultDelegate delegate;
    public static WeakReference<Activity> weakActivity;

    /** Reads engine JSON into C2SModuleArgument (objects nested as arguments, arrays as Object[]). */
    public static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgument.Deserializer())
            .create();

    public static final C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();

    public static C2SModuleSns sns;
    public static C2SModuleSocial social;
    public static C2SModuleInapp inapp;
    public static C2SModulePush push;
    public static C2SModulePromotion promotion;
    public static C2SModuleHivePromotion hivePromotion;
    public static C2SModuleTracker tracking;

    private static C2SModule[] modules() {
        return new C2SModule[]{sns, social, inapp, push, promotion, hivePromotion, tracking};
    }

    public static void OnResume() {
        for (C2SModule m : modules()) if (m != null) m.onResumeInternal();
    }

    public static void OnPause() {
        for (C2SModule m : modules()) if (m != null) m.onPauseInternal();
    }

    public static void OnStart() {
        for (C2SModule m : modules()) if (m != null) m.onStartInternal();
    }

    public static void OnStop() {
        for (C2SModule m : modules()) if (m != null) m.onStopInternal();
    }

    public static void OnRestart() {
        for (C2SModule m : modules()) if (m != null) m.onRestartInternal();
    }

    public static void OnDestroy() {
        for (C2SModule m : modules()) if (m != null) m.onDestroyInternal();
    }

    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
        for (C2SModule m : modules()) if (m != null) m.onActivityResultInternal(requestCode, resultCode, data);
    }

    public static void OnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (C2SModule m : modules()) if (m != null) m.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static void OnNewIntent(Intent intent) {
        for (C2SModule m : modules()) if (m != null) m.onNewIntentInternal(intent);
    }

    public static void OnWindowFocusChanged(boolean hasFocus) {
        for (C2SModule m : modules()) if (m != null) m.onWindowFocusChangedInternal(hasFocus);
    }

    public void onResumeInternal() {
    }

    public void onPauseInternal() {
    }

    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
    }

    public void onStartInternal() {
    }

    public void onStopInternal() {
    }

    public void onRestartInternal() {
    }

    public void onDestroyInternal() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onNewIntentInternal(Intent intent) {
    }

    public void onWindowFocusChangedInternal(boolean hasFocus) {
    }
}
