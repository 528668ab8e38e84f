package com.prilerex.hivecore.cache

/** Told the outcome of one HiveResourceLoader request, on the handler the request named. */
interface HiveResourceLoadingListener {
    fun onLoadingComplete(url: String, data: ByteArray)

    fun onLoadingFailed(url: String, msg: String?)
}
