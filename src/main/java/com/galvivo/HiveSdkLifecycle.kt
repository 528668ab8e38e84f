/*
 * Forwards host Activity lifecycle callbacks and SDK lifecycle events to the auth, push, purchase,
 * analytics, promotion and platform helper modules. As a singleton it extends OnActivityLifecycle
 * for Activity events and implements HiveLifecycle.HiveLifecycleListener for SDK events. onCreate
 * stores the Activity in Configuration.context before the push and auth provider modules get their
 * create calls. onNewIntent and onResume both look for a promotion URI in the intent, first its
 * data string and then an "action" extra, and remove whichever one was consumed. Several callbacks
 * have empty bodies.
 */
package com.galvivo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import com.prilerex.hivecore.HiveContext
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import unnamed.IAPV2Impl

@SuppressLint("StaticFieldLeak")
object HiveSdkLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        val window = activity.window
        Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        // Assigned before PushImpl and AuthV4ProviderAdapter receive onCreate, so the context
        // already points at this Activity when they run.
        Configuration.context = activity
        SocialFacebookImpl.getInstance()

        PushImpl.onCreate(activity, savedInstanceState)
        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)

        // Chains to the previously installed default handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The new handler only delegates to the handler captured just before it; if none was
        // installed, it does nothing. Each onCreate call wraps the current default again, so
        // repeated creates build a chain of delegating handlers.
        val handler = Thread.UncaughtExceptionHandler { thread, throwable ->
            defaultHandler?.uncaughtException(thread, throwable)
        }
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        RemoteLoggerV2.onNewIntent(activity, intent)

        // The data string takes priority, and the "action" extra is checked only when there is no
        // data string. An intent carrying both has only its data processed here.
        if (intent?.dataString != null) {
            LoggerImpl.i("MainActivity", "onNewIntent::intent.getDataString : ${intent.dataString}")
            intent.dataString?.let {
                if (PromotionImpl.processURI(it)) {
                    // Clearing the data after processURI returns true stops a later check of the
                    // same intent from handling the URI a second time.
                    intent.data = null
                }
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.i("MainActivity", "onNewIntent::intent.getStringExtra(\"action\") : ${intent.getStringExtra("action")}")
            intent.getStringExtra("action")?.let {
                if (PromotionImpl.processURI(it)) {
                    // Removing the extra has the same purpose as clearing the data above. If
                    // processURI returns false, the extra stays and can be offered again on a
                    // later resume.
                    intent.removeExtra("action")
                }
            }
        } else {
            LoggerImpl.i("MainActivity", "onNewIntent::intent has no value")
        }

        // These run after the promotion step, so they receive the intent with any consumed data or
        // "action" extra already removed.
        AuthV4ProviderAdapter.onActivityNewIntent(intent)
        PushImpl.onNewIntent(activity, intent)
    }

    override fun onStart(activity: Activity) {
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)
        AuthV4ProviderAdapter.onActivityStarted()
        PushImpl.onStart(activity)
    }

    override fun onStop(activity: Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)
        AuthV4ProviderAdapter.onActivityStopped()
        PushImpl.onStop(activity)
    }

    override fun onResume(activity: Activity) {
        AnalyticsImpl.onResume(activity)
        IAPV2Impl.onResume(activity)
        Android.updateAdvertisingId()
        AuthV4ProviderAdapter.onActivityResumed(activity)
        PushImpl.onResume(activity)
        PromotionImpl.onResume(activity)

        RemoteLoggerV2.onResume(activity)

        // Applies the same check as onNewIntent, but to activity.intent. Example: a launch whose
        // data string processURI accepts has its data set to null on the first resume, so the next
        // resume takes the "has no value" branch.
        val intent = activity.intent
        if (intent?.dataString != null) {
            LoggerImpl.i("MainActivity", "onResume::intent.getDataString : ${intent.dataString}")
            intent.dataString?.let {
                if (PromotionImpl.processURI(it)) {
                    intent.data = null
                }
            }
        } else if (intent?.getStringExtra("action") != null) {
            LoggerImpl.i("MainActivity", "onResume::intent.getStringExtra(\"action\") :${intent.getStringExtra("action")}")
            intent.getStringExtra("action")?.let {
                if (PromotionImpl.processURI(it)) {
                    intent.removeExtra("action")
                }
            }
        } else {
            LoggerImpl.i("MainActivity", "onResume::intent has no value")
        }
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
    }

    override fun onPause(activity: Activity) {
        AnalyticsImpl.onPause(activity)
        IAPV2Impl.onPause(activity)
        PushImpl.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        PushImpl.onDestroy(activity)
        IAPV2Impl.onDestroy(activity)
        AuthV4ProviderAdapter.onActivityDestroyed()
    }

    override fun onRestart(activity: Activity) {
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)
        IAPV2Impl.onActivityResult(activity, requestCode, resultCode, data)
        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        PlatformHelperImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // Compares the orientation in HiveContext's resource configuration with the new one and
        // pushes an update only when they differ. The promotion view is resized on every
        // configuration change either way.
        val current = HiveContext.resourceContext.resources.configuration.orientation
        if (current != newConfig.orientation) HiveContext.updateOrientation(newConfig.orientation)
        PromotionImpl.resizePromotionView()
    }

    override fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        // Multi-window changes only resize the promotion view and never touch the stored
        // orientation.
        PromotionImpl.resizePromotionView()
    }

    override fun onProcessUri(uri: String) {
        // The Boolean returned by processURI is ignored here, unlike in the intent handlers.
        PromotionImpl.processURI(uri)
    }

    override fun onReset() {
        // Reset only affects the two auth modules' in-memory state; push, purchase and promotion
        // state is left untouched.
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()
    }

    override fun onInitializeFinished() {
    }

    override fun onSetupFinished() {
    }

    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
    }

    override fun onSignOut() {
    }
}
