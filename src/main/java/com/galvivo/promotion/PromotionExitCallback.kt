/*
 * Handles the reply to the exit-promotion request. On failure it reports a network error as
 * CLOSED. On success it shows a PromotionExitDialog on the most recent activity.
 * PromotionImpl.mShowingExit is set before the dialog opens and is checked at the start of each
 * choice handler, so only the first of more, exit or cancel reports anything. The chosen handler
 * logs its key through logExit, reports its result and clears the flag last.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl

internal class PromotionExitCallback(private val fApiName: String, private val listener: Promotion.PromotionViewListener?) : (MoreGames) -> Unit{

    override fun invoke(moreGames: MoreGames) {
        if(moreGames.response.result.isFailure){
            LoggerImpl.w(Promotion.TAG, "[Promotion::showExit] request failed")
            val r = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError, "$moreGames")
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
            listener?.onPromotionView(r, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        LoggerImpl.i(Promotion.TAG, "[Promotion::showExit] success")

        // The duplicate check comes after the failure check, so a failed request reports a network
        // error even while an exit dialog is open.
        if(PromotionImpl.mShowingExit){
            val r = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, "Duplicated Call of : $fApiName")
            listener?.onPromotionView(r, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        PromotionImpl.mShowingExit = true
        // The dialog is built and shown on the UI thread of HiveActivity.recentActivity.
        HiveActivity.recentActivity.runOnUiThread(object : Runnable{
            override fun run() {
                PromotionExitDialog(HiveActivity.recentActivity, moreGames.response, object : PromotionExitDialog.PromotionExitDialogListener{
                    override fun onMoreGames() {
                        // Once another choice has cleared the flag, a later button event returns
                        // here without logging or reporting.
                        if(!PromotionImpl.mShowingExit)
                            return

                        PromotionImpl.logExit(moreGames.response.keyMore)

                        val r = ResultAPI(ResultAPI.Code.Success, "MORE")
                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
                        listener?.onPromotionView(r, Promotion.PromotionViewResultType.CLOSED)

                        PromotionImpl.mShowingExit = false
                    }

                    override fun onExit() {
                        if(!PromotionImpl.mShowingExit)
                            return

                        PromotionImpl.logExit(moreGames.response.keyClose)

                        var r = ResultAPI(ResultAPI.Code.Success, "CLOSE")
                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
                        listener?.onPromotionView(r, Promotion.PromotionViewResultType.CLOSED)

                        // Exit reports two events: CLOSE as CLOSED, then EXIT as NEED_TO_EXIT.
                        // When exitEventEnabled is false, Android.finish() runs between them.
                        // Otherwise only the in-memory auth state of both auth implementations is
                        // reset.
                        if(!ConfigurationImpl.exitEventEnabled) {
                            Android.finish()
                        } else {
                            AuthImpl.memoryReset()
                            AuthV4Impl.memoryReset()
                        }

                        r = ResultAPI(ResultAPI.Code.Success, "EXIT")
                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
                        listener?.onPromotionView(r, Promotion.PromotionViewResultType.NEED_TO_EXIT)

                        // The flag is cleared only after both events are sent, so a re-entrant
                        // button event during the reports is ignored.
                        PromotionImpl.mShowingExit = false
                    }

                    override fun onCancel() {
                        if(!PromotionImpl.mShowingExit)
                            return

                        PromotionImpl.logExit(moreGames.response.keyCancel)

                        val r = ResultAPI(ResultAPI.Code.Success, "CANCEL")
                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
                        listener?.onPromotionView(r, Promotion.PromotionViewResultType.CLOSED)

                        PromotionImpl.mShowingExit = false
                    }

                    override fun onDialogShow() {
                        val r = ResultAPI()
                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
                        listener?.onPromotionView(r, Promotion.PromotionViewResultType.OPENED)
                    }
                }).show()
            }
        })
    }
}
