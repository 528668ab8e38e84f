/*
 * Handles the server answer to a showReview request and decides whether the review popup appears.
 * Checks run in a fixed order: transport failure, failed response, a state other than 1, then a
 * missing URL, title or message. Each of these ends the call by reporting CLOSED with a matching
 * result to the listener, if any. Only a response that passes all of them shows the popup, and
 * only when none is already showing, which the shared PromotionImpl.mShowingReview flag guards.
 * The popup's outcome comes back through onPromotionReview, which clears that flag.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ShowReviewCallback(
    internal val apiName: String,
    internal val listener: Promotion.PromotionViewListener?,
) : (Review) -> Unit {
    /**
     * The popup's outcome (PromotionImplShowReviewRunnable): logs the pressed button, frees the
     * popup for the next showReview and reports CLOSED.
     */
    fun onPromotionReview(reviewResult: ReviewResult) {
        PromotionImpl.logReview(reviewResult.key)
        PromotionImpl.mShowingReview = false
        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
    }

    override fun invoke(review: Review) {
        when {
            // The request itself failed, so the response is not read and the listener gets a
            // network error.
            review.response.result.isFailure() -> {
                LoggerImpl.w(Promotion.TAG, "[showReview] request failed")
                LoggerImpl.apiCallbackLog(
                    Promotion.TAG,
                    apiName,
                    review.response.result.toString()
                )

                listener?.onPromotionView(
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                    Promotion.PromotionViewResultType.CLOSED
                )
            }
            else -> {
                LoggerImpl.i(Promotion.TAG, "[showReview] request success")

                when {
                    // The request succeeded but the server reported a failure, and its
                    // resultMessage is carried in the result.
                    review.response.isFailure() -> {
                        LoggerImpl.w(Promotion.TAG, "[showReview] response error")
                        val result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.PromotionServerResponseError,
                            review.response.resultMessage
                        )

                        LoggerImpl.apiCallbackLog(
                            Promotion.TAG,
                            apiName,
                            result.toString()
                        )

                        listener?.onPromotionView(
                            result,
                            Promotion.PromotionViewResultType.CLOSED
                        )
                    }
                    // A state other than 1 is not an error: the listener gets a Success result
                    // with the review's text and CLOSED, and no popup is shown. For example, a
                    // state of 0 ends here.
                    review.response.state != 1 -> {
                        LoggerImpl.w(
                            Promotion.TAG,
                            "[showReview] response state is not 1(true)"
                        )
                        val result = ResultAPI(
                            ResultAPI.Code.Success,
                            review.toString()
                        )

                        LoggerImpl.apiCallbackLog(
                            Promotion.TAG,
                            apiName,
                            result.toString()
                        )

                        listener?.onPromotionView(
                            result,
                            Promotion.PromotionViewResultType.CLOSED
                        )
                    }
                    (review.response.url.isBlank() ||
                            review.response.labelTitle.isBlank() ||
                            review.response.labelMsg.isBlank()) -> {
                        // A single blank field among url, labelTitle and labelMsg is enough to
                        // fail, since all three feed the popup.
                        LoggerImpl.w(Promotion.TAG, "[showReview] response data error")

                        val result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.PromotionInvalidResponseData,
                            review.toString()
                        )

                        LoggerImpl.apiCallbackLog(
                            Promotion.TAG,
                            apiName,
                            result.toString()
                        )

                        listener?.onPromotionView(
                            result,
                            Promotion.PromotionViewResultType.CLOSED
                        )
                    }
                    else -> {
                        // A second success while a popup is up reports IN_PROGRESS with
                        // PromotionAlreadyShowing and leaves the open popup alone.
                        if (PromotionImpl.mShowingReview) {
                            val result = ResultAPI(
                                ResultAPI.IN_PROGRESS,
                                ResultAPI.Code.PromotionAlreadyShowing,
                                "Duplicated Call of : $apiName"
                            )
                            listener?.onPromotionView(
                                result,
                                Promotion.PromotionViewResultType.CLOSED
                            )
                            return
                        }
                        // The flag is set here, before the runnable reaches the UI thread, so
                        // another response arriving in the meantime is turned away. It is cleared
                        // again in onPromotionReview.
                        PromotionImpl.mShowingReview = true
                        // The runnable goes to the UI thread of HiveActivity.recentActivity and is
                        // given this callback and the review.
                        HiveActivity.recentActivity.runOnUiThread(
                            PromotionImplShowReviewRunnable(this, review)
                        )
                    }
                }
            }
        }
    }
}
