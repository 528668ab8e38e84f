/*
 * Each override runs Activity's own step first and then passes the same arguments to the matching
 * HiveActivity call, so the SDK sees every lifecycle event after the platform has handled it. Only
 * attachBaseContext works the other way round: HiveActivity gets the context first, and its answer
 * is what the Activity attaches.
 */
package com.example.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.HiveActivity

/** The game's one Activity: it does the host's part, forwarding its lifecycle to HiveActivity. */
class GameActivity : Activity() {
    /**
     * Attaching happens before onCreate, so the context HiveActivity returns for newBase is
     * already in place when HiveActivity.onCreate runs.
     */
    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); HiveActivity.onCreate(this, savedInstanceState) }
    override fun onStart() { super.onStart(); HiveActivity.onStart(this) }
    override fun onRestart() { super.onRestart(); HiveActivity.onRestart(this) }
    override fun onResume() { super.onResume(); HiveActivity.onResume(this) }
    override fun onPause() { super.onPause(); HiveActivity.onPause(this) }
    override fun onStop() { super.onStop(); HiveActivity.onStop(this) }
    override fun onDestroy() { super.onDestroy(); HiveActivity.onDestroy(this) }
    override fun onNewIntent(intent: Intent?) { super.onNewIntent(intent); HiveActivity.onNewIntent(this, intent) }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); HiveActivity.onSaveInstanceState(this, outState) }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); HiveActivity.onWindowFocusChanged(this, hasFocus) }
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); HiveActivity.onConfigurationChanged(this, newConfig) }

    /**
     * Activity's onActivityResult is deprecated, so the override carries the mark as well; the
     * codes and data still go on to HiveActivity unchanged.
     */
    @Deprecated("forwarded as the SDK expects")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * Answers to runtime permission requests made from this Activity reach HiveActivity here with
     * the same request code and result arrays.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
