package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient

/** The outcome of one PlayStoreHelper step: a billing response code and a message. */
class PlayStoreResult(val response: Int, message: String?) {
    private val message: String = if (message.isNullOrBlank()) "response: $response" else "$message (response: $response)"

    val isSuccess: Boolean get() = response == BillingClient.BillingResponseCode.OK
    val isFailure: Boolean get() = !isSuccess

    fun getMessage(): String = message

    override fun toString(): String = "PlayStoreResult: $message"
}
