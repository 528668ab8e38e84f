package com.galvivo.iapv4

import com.galvivo.analytics.AnalyticsImpl
import java.io.Serializable

/**
 * One purchase log the server has not taken yet, as it was sent, with the revenue event to send
 * once it is taken. Java-serialized into hiveiapv4log.dat, so its fields must stay as they are.
 */
class IAPV4LogRequestData(
    val url: String,
    val originalJson: String,
    val analyticsRevenue: AnalyticsImpl.AnalyticsRevenue?
) : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
}
