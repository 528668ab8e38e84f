/*
 * Relays a blacklist lookup result to an AuthV4MaintenanceListener, always by posting to
 * mainLooperHandler rather than calling the listener on the caller's thread. A failed lookup
 * becomes a fixed network-error result with a null list. A success with info either opens the
 * blacklist dialog (when isShow) or goes straight to the listener with a one-element list. A
 * success without info reaches the listener with a null list. In the dialog path, the dialog's
 * result is passed to BlacklistListenerRunnable along with this handler, whose listener and
 * fApiName are internal and not private.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.Blacklist
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl.mainLooperHandler

internal class BlacklistResultHandler(
    internal val listener: AuthV4.AuthV4MaintenanceListener,
    private val isShow: Boolean,
    internal val fApiName: String
) : (ResultAPI, Blacklist, AuthV4.AuthV4MaintenanceInfo?) -> Unit {

    override fun invoke(resultApi: ResultAPI, blacklist: Blacklist, info: AuthV4.AuthV4MaintenanceInfo?) {
        // On failure the incoming resultApi is dropped. The listener always sees
        // NETWORK/AuthV4NetworkError with an empty message and a null list, and no callback log is
        // written on this path.
        if (resultApi.isFailure()) {
            // error
            mainLooperHandler.post(object : Runnable {
                override fun run() {
                    val infoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>? = null
                    val api = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, "")
                    listener.onAuthV4Maintenance(api, infoList)
                }
            })
        } else {

            if (info != null) {

                // Wraps the single info in a list to fit the listener's signature. Only the
                // direct-callback branch below passes this list on.
                val infoList = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
                infoList.add(info)

                if (isShow) {
                    // The maintenanceInfo argument from the dialog callback is ignored; only its
                    // result is forwarded.
                    AuthV4Network.showBlacklistDialog(blacklist.response, resultApi, object : AuthV4.AuthV4MaintenanceListener {
                        override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
                            mainLooperHandler.post(BlacklistListenerRunnable(this@BlacklistResultHandler, result))
                        }
                    })
                } else {
                    mainLooperHandler.post(object : Runnable {
                        override fun run() {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                            listener.onAuthV4Maintenance(resultApi, infoList)
                        }
                    })
                }
            } else {
                mainLooperHandler.post(object : Runnable {
                    override fun run() {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                        listener.onAuthV4Maintenance(resultApi, null)
                    }
                })
            }
        }
    }
}
