package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle

/**
 * The Activity callbacks that HiveActivity (the game's Activity) and HiveUiActivity (the SDK's
 * screens) hand on; every callback is a no-op until overridden. [isCalledFinish] tells a screen's
 * listener that HiveUiActivity.finish() ran, so onDestroy can tell its own finish from the
 * system's.
 */
open class OnActivityLifecycle {

    private var calledFinish = false

    @get:JvmName("isCalledFinishValue")
    val isCalledFinish: Boolean
        get() = calledFinish

    fun isCalledFinish(): Boolean = calledFinish

    fun setCalledFinish(calledFinish: Boolean) {
        this.calledFinish = calledFinish
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    open fun onNewIntent(activity: Activity, intent: Intent?) {}

    open fun onRestart(activity: Activity) {}

    open fun onStart(activity: Activity) {}

    open fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {}

    open fun onResume(activity: Activity) {}

    open fun onSaveInstanceState(activity: Activity, outState: Bundle) {}

    open fun onPause(activity: Activity) {}

    open fun onStop(activity: Activity) {}

    open fun onDestroy(activity: Activity) {}

    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    open fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    open fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {}

    open fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {}
}
