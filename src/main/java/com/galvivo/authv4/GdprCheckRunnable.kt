/*
 * Runs on the main looper: it logs the stored sign-in result, then passes it with the player info
 * to the listener, doing nothing when no listener is set.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl

class GdprCheckRunnable(val callback: GdprCheckCallback) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(
            AuthV4.TAG,
            callback.profileListener.fApiName,
            callback.profileListener.result.toString()
        )
        callback.profileListener.listener?.onAuthV4SignIn(
            callback.profileListener.result,
            callback.profileListener.playerInfo
        )
    }
}
