package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.analytics.logger.LoggerImpl

/**
 * The activity WeChat returns to after a payment (declared also as
 * ${applicationId}.wxapi.WXPayEntryActivity). Holds no state of its own: it hands each callback to
 * LebiOnWXPay and finishes at once.
 */
class WXPayEntryActivity : Activity() {
    companion object {
        /** The Lebi order the payment on its way belongs to, for the log of its callback. */
        @Volatile
        var orderId: String? = null
            private set

        @JvmStatic
        fun setOrderId(orderId: String) {
            this.orderId = orderId
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(com.galvivo.HiveActivity.attachBaseContext(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerImpl.i("WeChat", "WXPayEntryActivity::onCreate, order: $orderId")
        LebiOnWXPay.onActivityCreated(this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LoggerImpl.i("WeChat", "WXPayEntryActivity::onNewIntent, order: $orderId")
        LebiOnWXPay.onActivityNewIntent(intent)
        finish()
    }
}
