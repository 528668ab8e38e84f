package com.galvivo.iapv2.google

import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hiveprotocol.iapv2.Purchase

/**
 * Answer to the fail log of a purchase that did not happen: the game was already told, so the
 * server's answer is only logged.
 */
internal object FinishPurchaseLogListener : (ResultAPI, Purchase, IAP.IAPProduct?, String?, Boolean) -> Unit {
    override fun invoke(result: ResultAPI, purchase: Purchase, product: IAP.IAPProduct?, iapTransactionId: String?, isTransactionFinish: Boolean) {
        LoggerImpl.i("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) answered: $result")
    }
}
