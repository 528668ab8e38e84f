/*
 * One queued request: URL, optional listener, and Handler for callbacks.
 */
package com.prilerex.hivecore.cache

import android.os.Handler

internal data class HiveResourceRequestData(
    val handler: Handler,
    val url: String,
    val listener: HiveResourceLoadingListener?
)
