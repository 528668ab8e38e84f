/*
 * A short-lived Activity that relays events to AuthV4ProviderWeChat. Its onCreate passes the
 * activity itself to onActivityCreated. Its onNewIntent passes the intent to onActivityNewIntent.
 * After either call it finishes at once. Its base context is swapped for the one returned by
 * HiveActivity.attachBaseContext.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.galvivo.analytics.logger.LoggerImpl

class WXEntryActivity: Activity() {
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LoggerImpl.i("MainActivity", "WXEntryActivity::onNewIntent")
        com.galvivo.authv4.provider.AuthV4ProviderWeChat.onActivityNewIntent(intent)
        finish()
    }
    override fun attachBaseContext(newBase: Context?) {
        LoggerImpl.i("MainActivity", "WXEntryActivity::attachBaseContext")
        // When newBase is null, super.attachBaseContext is skipped entirely.
        if (newBase != null) {
            val context = com.galvivo.HiveActivity.attachBaseContext(newBase as Context)
            super.attachBaseContext(context)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerImpl.i("MainActivity", "WXEntryActivity::onCreate")
        // The provider receives the activity before finish is called, while it is still live.
        com.galvivo.authv4.provider.AuthV4ProviderWeChat.onActivityCreated(this)
        finish()
    }
}
