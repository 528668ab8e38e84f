/*
 * Hosts an Activity whose behaviour is supplied entirely by an OnActivityLifecycle callback
 * object. A launch call registers that callback in a static SparseArray under a random free key,
 * puts the key into the intent and starts either HiveUiActivity or HiveUiNonClearActivity. Each
 * lifecycle override finds its callback through that key and forwards the event to it. onDestroy
 * removes the entry, and onCreate finishes the activity at once if no entry exists, for example
 * when the system re-creates the activity after the static array was emptied.
 */
package com.galvivo.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.SparseArray
import android.view.WindowManager
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveContext
import com.prilerex.hivecore.Logger
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import java.security.SecureRandom

/**
 * 공통 UI 엑티비티
 */
open class HiveUiActivity : Activity() {

    companion object {
        private const val HIVE_UI_ACTIVITY_INDEX = "hive_ui_activity_index"
        private const val HIVE_UI_ACTIVITY_ORIENTATION = "hive_ui_activity_orientation"
        const val IS_HIVE_UI_NOT_CLEAR_BACKGROUND = "hive_ui_clear_background"
        /**
         * Shared by all instances and keyed by the index placed in each launch intent; entries are
         * added in innerLaunchForResult and removed only in onDestroy.
         */
        private val HiveUiActivityListenerArray = SparseArray<OnActivityLifecycle>()
        /**
         * nextInt(65500) yields 0..65499; the loop draws again until the key is not already
         * registered, so two live launches never share an index.
         */
        private fun getUniqueIndex() : Int {
            var uid: Int

            do {
                uid = SecureRandom().nextInt(65500)

                if (uid < 0) {
                    uid = -uid
                }
            } while (HiveUiActivityListenerArray.get(uid) != null)

            return uid
        }

        /**
         * HiveUiActivity 실행
         * @param context context
         * @param onActivityLifecycle HiveUiActivity 엑티비티 이벤트 리스너
         */
        fun launch(
            context: Context,
            onActivityLifecycle: OnActivityLifecycle)
        {
            innerLaunchForResult(context, null, null, onActivityLifecycle)
        }

        /**
         * HiveUiActivity 실행
         * @param context context
         * @param intent intent
         * @example
         * intent.putExtra("extra", "data"); // 변경 가능
         * @param onActivityLifecycle HiveUiActivity 엑티비티 이벤트 리스너
         */
        fun launch(
            context: Context,
            intent: Intent? = null,
            onActivityLifecycle: OnActivityLifecycle)
        {
            innerLaunchForResult(context, intent, null, onActivityLifecycle)
        }

        /**
         * HiveUiActivity 실행
         * @param activity activity
         * @param intent intent
         * @example
         * intent.putExtra("extra", "data"); // 변경 가능
         * @param requestCode requestCode
         * @param onActivityLifecycle HiveUiActivity 엑티비티 이벤트 리스너
         */
        fun launchForResult(
            activity: Activity,
            intent: Intent? = null,
            requestCode: Int,
            onActivityLifecycle: OnActivityLifecycle)
        {
            innerLaunchForResult(activity, intent, requestCode, onActivityLifecycle)
        }

        /**
         * HiveUiActivity 실행
         * @param context context
         * @param intent intent
         * @example
         * intent.putExtra("extra", "data"); // 변경 가능
         * @param requestCode requestCode
         * @param onActivityLifecycle HiveUiActivity 엑티비티 이벤트 리스너
         */
        private fun innerLaunchForResult(
            context: Context,
            intent: Intent? = null,
            requestCode: Int? = null,
            onActivityLifecycle: OnActivityLifecycle)
        {
            // The callback is registered before the activity is started, so the lookup in onCreate
            // finds it.
            val uniqueIndex = getUniqueIndex()
            HiveUiActivityListenerArray.append(uniqueIndex, onActivityLifecycle)

            // Works on a copy, so the caller's intent gets no class, flag or extra from this
            // method.
            val innerIntent = if (intent != null) Intent(intent) else Intent()

            // Callers choose the variant by setting IS_HIVE_UI_NOT_CLEAR_BACKGROUND to true; when
            // the extra is absent or false, HiveUiActivity itself is started.
            if (innerIntent.getBooleanExtra(IS_HIVE_UI_NOT_CLEAR_BACKGROUND, false)) {
                innerIntent.setClass(context, HiveUiNonClearActivity::class.java)
            } else {
                innerIntent.setClass(context, HiveUiActivity::class.java)
            }

            // Android requires FLAG_ACTIVITY_NEW_TASK when starting from a non-Activity context;
            // it is left off only for startActivityForResult from an Activity, where a new task
            // would break result delivery.
            if (!(context is Activity && requestCode != null)) {
                innerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            innerIntent.putExtra(HIVE_UI_ACTIVITY_INDEX, uniqueIndex)

            val isActivity = context is Activity
            // The launcher's requested orientation is carried over only when the context is an
            // Activity; otherwise onCreate falls back to FULL_SENSOR.
            if (isActivity) {
                innerIntent.putExtra(HIVE_UI_ACTIVITY_ORIENTATION, (context as Activity).requestedOrientation)
            }

            // A result request goes through the launching Activity on its UI thread; every other
            // start is posted to the main looper, so launch returns before the activity starts.
            if (isActivity && requestCode != null) {
                (context as Activity).runOnUiThread {
                    context.startActivityForResult(innerIntent, requestCode)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    context.startActivity(innerIntent)
                }
            }
        }
    }

    private val tag = HiveUiActivity::class.java.simpleName

    /**
     * Read once from the launch intent and then cached, so an intent delivered through onNewIntent
     * does not change which callback this instance uses; a missing extra yields 0.
     */
    private val activityIndex by lazy {
        intent.getIntExtra(HIVE_UI_ACTIVITY_INDEX, 0)
    }

    override fun attachBaseContext(newBase: Context?) {
        Logger.d(tag, "$tag ${hashCode()} - attachBaseContext()")

        // The base context is passed through HiveContext.wrap with Configuration.gameLanguage
        // before attaching; a null base is not attached at all.
        newBase?.let {
            super.attachBaseContext(HiveContext.wrap(it, Configuration.gameLanguage))
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(tag, "$tag ${hashCode()} - onCreate()")

        // Window flags are set before super.onCreate, so they are in place when the callback
        // builds its views.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            window?.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        // Copies only the keep-screen-on bit from the most recent HiveActivity window: the bitwise
        // and gives FLAG_KEEP_SCREEN_ON if that window has it, otherwise 0, so no other flag is
        // added.
        HiveActivity.recentActivity.window.attributes?.let {
            window?.addFlags(
                    it.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        setOrientation(intent.getIntExtra(HIVE_UI_ACTIVITY_ORIENTATION,
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR))

        super.onCreate(savedInstanceState)
        // With no registered callback, the activity finishes immediately instead of showing an
        // empty screen.
        HiveUiActivityListenerArray.get(activityIndex)?.onCreate(this, savedInstanceState) ?: finish()
    }

    override fun onRestart() {
        Logger.d(tag, "$tag ${hashCode()} - onRestart()")
        super.onRestart()
        HiveUiActivityListenerArray.get(activityIndex)?.onRestart(this@HiveUiActivity)
    }

    override fun onStart() {
        Logger.d(tag, "$tag ${hashCode()} - onStart()")
        super.onStart()
        HiveUiActivityListenerArray.get(activityIndex)?.onStart(this@HiveUiActivity)
    }

    override fun onNewIntent(intent: Intent?) {
        Logger.d(tag, "$tag ${hashCode()} - onNewIntent()")
        super.onNewIntent(intent)
        HiveUiActivityListenerArray.get(activityIndex)?.onNewIntent(this@HiveUiActivity, intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        Logger.d(tag, "$tag ${hashCode()} - onRestoreInstanceState()")
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        HiveUiActivityListenerArray.get(activityIndex)?.onRestoreInstanceState(
                this@HiveUiActivity, savedInstanceState, persistentState
        )
    }

    override fun onResume() {
        Logger.d(tag, "$tag ${hashCode()} - onResume()")
        super.onResume()
        HiveUiActivityListenerArray.get(activityIndex)?.onResume(this@HiveUiActivity)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.d(tag, "$tag ${hashCode()} - onSaveInstanceState()")
        // From here through onDestroy the callback runs before super, while the start and resume
        // events above run after super.
        HiveUiActivityListenerArray.get(activityIndex)?.onSaveInstanceState(this@HiveUiActivity, outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        Logger.d(tag, "$tag ${hashCode()} - onPause()")
        HiveUiActivityListenerArray.get(activityIndex)?.onPause(this@HiveUiActivity)
        super.onPause()
    }

    override fun onStop() {
        Logger.d(tag, "$tag ${hashCode()} - onStop()")
        HiveUiActivityListenerArray.get(activityIndex)?.onStop(this@HiveUiActivity)
        super.onStop()
    }

    override fun onDestroy() {
        Logger.d(tag, "$tag ${hashCode()} - onDestroy()")
        HiveUiActivityListenerArray.get(activityIndex)?.onDestroy(this@HiveUiActivity)
        // Removed after the callback's onDestroy, so the key can be reused and the callback no
        // longer stays referenced from the static array.
        HiveUiActivityListenerArray.delete(activityIndex)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logger.d(tag, "$tag ${hashCode()} - onWindowFocusChanged() $hasFocus")
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Each time focus is gained, the current focus view is handed to
            // Android.setOnSystemUiVisibilityChangeListener.
            Android.setOnSystemUiVisibilityChangeListener(currentFocus)
        }

        HiveUiActivityListenerArray.get(activityIndex)?.onWindowFocusChanged(this@HiveUiActivity, hasFocus)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        Logger.d(tag, "$tag ${hashCode()} - onConfigurationChanged()")
        super.onConfigurationChanged(newConfig)
        HiveUiActivityListenerArray.get(activityIndex)?.onConfigurationChanged(this@HiveUiActivity, newConfig)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        Logger.d(tag, "$tag ${hashCode()} - onMultiWindowModeChanged()")
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        HiveUiActivityListenerArray.get(activityIndex)?.onMultiWindowModeChanged(
            this@HiveUiActivity, isInMultiWindowMode, newConfig
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.d(tag, "$tag ${hashCode()} - onRequestPermissionsResult()")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveUiActivityListenerArray.get(activityIndex)?.onRequestPermissionsResult(
                this@HiveUiActivity, requestCode, permissions, grantResults
        )
    }

    /**
     * The result is forwarded only to the callback; super.onActivityResult is not called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(tag, "$tag ${hashCode()} - onActivityResult()")
        HiveUiActivityListenerArray.get(activityIndex)?.onActivityResult(
                this@HiveUiActivity, requestCode, resultCode, data
        )
    }

    override fun finish() {
        Logger.d(tag, "$tag ${hashCode()} - finish()")
        // Marks the callback before super.finish(), so it can tell that finish() started the
        // teardown in the events that follow; overridePendingTransition(0, 0) then removes the
        // exit animation.
        HiveUiActivityListenerArray.get(activityIndex)?.setCalledFinish(true)
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Fixed orientations become their sensor-based forms: LANDSCAPE and REVERSE_LANDSCAPE map to
     * SENSOR_LANDSCAPE, and the three portrait values map to SENSOR_PORTRAIT. For example, a
     * launcher locked to PORTRAIT yields SENSOR_PORTRAIT, so the device can flip upside down,
     * while FULL_SENSOR and any other value pass through unchanged.
     */
    private fun setOrientation(orientation: Int) {
        requestedOrientation = when(orientation){
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> orientation
        }
    }
}
