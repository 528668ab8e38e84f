/*
 * Shows a review dialog for a review response on the most recent activity, reporting OPENED
 * through the owner's listener and handing the closing result to the owner.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class PromotionImplShowReviewRunnable(
    private val owner: ShowReviewCallback,
    private val review: Review,
) : Runnable {
    override fun run() { PromotionReviewDialog(HiveActivity.recentActivity, review.response, object : PromotionReviewDialog.PromotionReviewListener {
        override fun onReviewDialogClosed(reviewResult: ReviewResult) {
            // The close result is logged under the owner's apiName, then handed to the owner's
            // onPromotionReview.
            LoggerImpl.apiCallbackLog(Promotion.TAG, owner.apiName, reviewResult.toString())
            owner.onPromotionReview(reviewResult)
        }

        override fun onDialogShow() {
            owner.listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
        }
    }).show() }
}
