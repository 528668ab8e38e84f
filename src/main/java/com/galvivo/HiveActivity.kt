package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.Logger
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.ui.OnActivityLifecycle

/**
 * Needed because recentActivity keeps an Activity in a static object. It is replaced on create,
 * restart, start and resume, but never cleared.
 */
@SuppressLint("StaticFieldLeak")
object HiveActivity {
    /**
     * Throws UninitializedPropertyAccessException if read before the first onCreate, onRestart,
     * onStart or onResume. Check isActivityInitialized first, as Configuration.context does.
     */
    @get:JvmName("recentActivityValue")
    lateinit var recentActivity: Activity
        private set

    // Many callers write getRecentActivity().
    fun getRecentActivity(): Activity = recentActivity

    /**
     * Listeners are called in registration order. The list is iterated directly, so registering or
     * unregistering from inside a callback throws ConcurrentModificationException.
     */
    private val onActivityLifecycleList = ArrayList<OnActivityLifecycle>()

    private var lifecycleCallbacksRegistered = false

    fun isActivityInitialized(): Boolean {
        return ::recentActivity.isInitialized
    }

    /**
     * Activity의 Life-Cycle을 Hive SDK에서 받고자 할 때 등록합니다.
     *
     * @param listener Activity의 Life-Cycle을 받기 위한 Listener
     */
    @JvmStatic
    fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // Duplicates are kept, so a listener added twice receives every callback twice.
        onActivityLifecycleList.add(listener)
    }

    /**
     * 등록되어 있는 Activity의 Life-Cycle Listener를 삭제하기 위해 호출합니다.
     *
     * @param listener Activity의 Life-Cycle을 받기 위한 Listener
     */
    @JvmStatic
    fun unregisterHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // Removes only the first matching entry and does nothing if the listener is absent.
        onActivityLifecycleList.remove(listener)
    }

    /**
     * [Activity.attachBaseContext] 입니다.
     *
     * 로컬라이징 구성 적용을 위해 필요합니다.
     *
     * @param newBase [Activity.attachBaseContext] 인자.
     * @return new context
     */
    @JvmStatic
    fun attachBaseContext(newBase: Context): ContextWrapper {
        // Wraps the base context with the core game language so resources resolve in that
        // language. It must be called from Activity.attachBaseContext, which runs before onCreate.
        return HiveContext.wrap(newBase, com.prilerex.hivecore.Configuration.gameLanguage)
    }

    /**
     * [Activity.onCreate]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onCreate] 에서 받은 Activity Class 입니다.
     * @param savedInstanceState [Activity.onCreate] 에서 받은 savedInstanceState 입니다.
     */
    @JvmStatic
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.v("[HiveActivity] onCreate")

        // Set before the listeners run, so they can read this activity through recentActivity.
        recentActivity = activity

        // Configuration's init block sets this only once that object is loaded. This fills in a
        // value when onCreate runs first and the version is still blank.
        if (com.prilerex.hivecore.Configuration.sdkVersion.isBlank()) {
            com.prilerex.hivecore.Configuration.sdkVersion = Const.HIVE_SDK_VERSION
        }

        // Registered once: a second counter, started later, would reach 0 while an activity is
        // still started and turn concurrent-user logging off.
        if (!lifecycleCallbacksRegistered) {
            activity.application.registerActivityLifecycleCallbacks(HiveActivityLifecycleCallbacks())
            lifecycleCallbacksRegistered = true
        }

        onActivityLifecycleList.forEach { it.onCreate(activity, savedInstanceState) }
    }

    /**
     * [Activity.onNewIntent]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onNewIntent] 에서 받은 Activity Class 입니다.
     * @param intent [Activity.onNewIntent] 에서 받은 intent 입니다.
     */
    @JvmStatic
    fun onNewIntent(activity: Activity, intent: Intent?) {
        Logger.v("[HiveActivity] onNewIntent")

        onActivityLifecycleList.forEach { it.onNewIntent(activity, intent) }
    }

    /**
     * [Activity.onRestart]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onRestart] 에서 받은 Activity Class 입니다.
     */
    @JvmStatic
    fun onRestart(activity: Activity) {
        Logger.v("[HiveActivity] onRestart")

        // onRestart, onStart and onResume all refresh recentActivity. Pause, stop and destroy
        // leave it pointing at the last activity seen.
        recentActivity = activity

        onActivityLifecycleList.forEach { it.onRestart(activity) }
    }


    /**
     * [Activity.onStart]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onStart] 에서 받은 Activity Class 입니다.
     */
    @JvmStatic
    fun onStart(activity: Activity) {
        Logger.v("[HiveActivity] onStart")

        recentActivity = activity

        onActivityLifecycleList.forEach { it.onStart(activity) }
    }

    /**
     * [Activity.onRestoreInstanceState]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onRestoreInstanceState] 에서 받은 Activity Class 입니다.
     * @param savedInstanceState [Activity.onRestoreInstanceState] 에서 받은 Bundle 입니다.
     * @param persistentState [Activity.onRestoreInstanceState] 에서 받은 persistentState 입니다.
     */
    @JvmStatic
    fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        Logger.v("[HiveActivity] onRestoreInstanceState")

        onActivityLifecycleList.forEach {
            it.onRestoreInstanceState(
                activity,
                savedInstanceState,
                persistentState
            )
        }
    }

    /**
     * [Activity.onResume]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onResume] 에서 받은 Activity Class 입니다.
     */
    @JvmStatic
    fun onResume(activity: Activity) {
        Logger.v("[HiveActivity] onResume")

        recentActivity = activity

        onActivityLifecycleList.forEach { it.onResume(activity) }
    }

    /**
     * [Activity.onSaveInstanceState]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onSaveInstanceState] 에서 받은 Activity Class 입니다.
     * @param outState [Activity.onSaveInstanceState] 에서 받은 outState 입니다.
     */
    @JvmStatic
    fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        Logger.v("[HiveActivity] onSaveInstanceState")

        onActivityLifecycleList.forEach { it.onSaveInstanceState(activity, outState) }
    }

    /**
     * [Activity.onPause]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onPause] 에서 받은 Activity Class 입니다.
     */
    @JvmStatic
    fun onPause(activity: Activity) {
        Logger.v("[HiveActivity] onPause")

        onActivityLifecycleList.forEach { it.onPause(activity) }
    }

    /**
     * [Activity.onStop]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onStop] 에서 받은 Activity Class 입니다.
     */
    @JvmStatic
    fun onStop(activity: Activity) {
        Logger.v("[HiveActivity] onStop")

        onActivityLifecycleList.forEach { it.onStop(activity) }
    }

    /**
     * [Activity.onDestroy]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onDestroy] 에서 받은 Activity Class 입니다.
     */
    @JvmStatic
    fun onDestroy(activity: Activity) {
        Logger.v("[HiveActivity] onDestroy")

        onActivityLifecycleList.forEach { it.onDestroy(activity) }
    }

    /**
     * [Activity.onWindowFocusChanged]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onWindowFocusChanged] 에서 받은 Activity Class 입니다.
     * @param hasFocus [Activity.onWindowFocusChanged] 에서 받은 hasFocus 입니다.
     */
    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        Logger.v("[HiveActivity] onWindowFocusChanged")

        onActivityLifecycleList.forEach { it.onWindowFocusChanged(activity, hasFocus) }
    }

    /**
     * [Activity.onActivityResult]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onActivityResult] 에서 받은 Activity Class 입니다.
     * @param requestCode [Activity.onActivityResult] 에서 받은 requestCode 입니다.
     * @param resultCode [Activity.onActivityResult] 에서 받은 resultCode 입니다.
     * @param data [Activity.onActivityResult] 에서 받은 data 입니다.
     */
    @JvmStatic
    fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        Logger.v("[HiveActivity] onActivityResult")

        onActivityLifecycleList.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }

    /**
     * [Activity.onRequestPermissionsResult]에 상응하는 함수입니다.
     *
     * @param activity [Activity.onRequestPermissionsResult] 에서 받은 Activity Class 입니다.
     * @param requestCode [Activity.onRequestPermissionsResult] 에서 받은 requestCode 입니다.
     * @param permissions [Activity.onRequestPermissionsResult] 에서 받은 permissions 입니다.
     * @param grantResults [Activity.onRequestPermissionsResult] 에서 받은 grantResults 입니다.
     */
    @JvmStatic
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Logger.v("[HiveActivity] onRequestPermissionsResult")

        onActivityLifecycleList.forEach { it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults) }
    }

    /**
     * [Activity.onConfigurationChanged]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onConfigurationChanged] 에서 받은 Activity Class 입니다.
     * @param newConfig [Activity.onConfigurationChanged] 에서 받은 newConfig 입니다.
     */
    @JvmStatic
    fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        Logger.v("[HiveActivity] onConfigurationChanged")

        // Compares against the orientation held by the current resource context and updates it
        // only when it differs. This happens before the listeners run, so they see the new
        // orientation.
        val previousOrientation = HiveContext.resourceContext.resources.configuration.orientation
        if (previousOrientation != newConfig.orientation) {
            HiveContext.updateOrientation(newConfig.orientation)
        }

        onActivityLifecycleList.forEach { it.onConfigurationChanged(activity, newConfig) }
    }

    /**
     * [Activity.onMultiWindowModeChanged]와 1:1 연결되는 함수입니다.
     *
     * @param activity [Activity.onMultiWindowModeChanged] 에서 받은 Activity Class 입니다.
     * @param isInMultiWindowMode [Activity.onMultiWindowModeChanged] 에서 받은 isInMultiWindowMode 입니다.
     * @param newConfig [Activity.onMultiWindowModeChanged] 에서 받은 newConfig 입니다.
     */
    @JvmStatic
    fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        Logger.v("[HiveActivity] onMultiWindowModeChanged")

        onActivityLifecycleList.forEach {
            it.onMultiWindowModeChanged(
                activity, isInMultiWindowMode, newConfig
            )
        }
    }

    /**
     * Counts started activities across the whole application. The first start (0 to 1) turns
     * concurrent-user logging on, and the last stop (1 to 0) turns it off.
     */
    private class HiveActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        private var showActivityCount = 0

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {
            // When switching activities, the new one starts before the old one stops. The count
            // goes 1, 2, 1, so logging is not toggled off in between.
            showActivityCount++

            if (showActivityCount == 1) {
                AnalyticsImpl.activateConCurrentUserLog()
            }
        }

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            showActivityCount--

            if (showActivityCount == 0) {
                AnalyticsImpl.deactivateConcurrentUserLog()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
}
