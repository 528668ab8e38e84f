/*
 * Wraps a promotion review popup built from a server review response. The constructor fills a
 * PROMOTION_REVIEW popup with the response labels and routes close, next, main-button, cancel and
 * show events to an optional listener. Clicking the main button opens the response URL in a
 * viewer, when one is given, before reporting onReview. show() keeps the popup from being shown
 * twice while it is open.
 */
package com.galvivo.promotion

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.ui.dialog.HivePopupDialog

internal class PromotionReviewDialog internal constructor(
    context: Context,
    responseApiReview: Review.ReviewResponse,
    listener: PromotionReviewDialogListener?
) {
    interface PromotionReviewDialogListener {
        fun onCancel()
        fun onDialogShow()
        fun onReview()
        fun onNext()
    }

    /** The listener form that only hears how the popup was closed. */
    interface PromotionReviewListener : PromotionReviewDialogListener {
        /**
         * Implementers supply a single callback: cancel, review and next each become a
         * ReviewResult, and the show event is ignored.
         */
        fun onReviewDialogClosed(reviewResult: ReviewResult)
        override fun onCancel() = onReviewDialogClosed(ReviewResult.CANCEL)
        override fun onDialogShow() {}
        override fun onReview() = onReviewDialogClosed(ReviewResult.REVIEW)
        override fun onNext() = onReviewDialogClosed(ReviewResult.NEXT)
    }

    private val reviewDialog: PromotionPopupDialog

    init {
        val builder = PromotionPopupDialog.Builder(context)
        builder.setTitle(responseApiReview.labelTitle)
        builder.setMessage(responseApiReview.labelMsg)
        builder.setCloseButton(responseApiReview.labelNo, ReviewCloseAction(listener))
        builder.setSubButton(responseApiReview.labelNext, ReviewNextAction(listener))
        builder.setMainButton(
            responseApiReview.labelOk,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // A blank URL skips the launch but still reports onReview. NEW_TASK lets the
                    // launch work from a non-activity context, and a failed launch, such as when
                    // no app handles the URL, is only printed.
                    if (!responseApiReview.url.isBlank()) {
                        val intent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(responseApiReview.url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        try {
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    listener?.onReview()
                }
            }
        )
        builder.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW)
        reviewDialog = builder.create()
        reviewDialog.setCancelable(true)
        // These calls replace the cancel and dismiss listeners the popup set up during create.
        reviewDialog.setOnCancelListener(ReviewCancelAction(listener))
        reviewDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                bShowing = false
            }
        })
        reviewDialog.setOnShowListener(ReviewShowAction(listener))
    }

    /**
     * Written only by show() and the dismiss listener. Its initializer runs after the init block,
     * which is harmless because the listener only fires later.
     */
    private var bShowing = false

    fun show() {
        if (bShowing) {
            return
        }
        // Set before the post, so a second show() call made before the popup appears already
        // returns early; the flag clears on dismiss.
        bShowing = true

        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                reviewDialog.show()
            }
        })
    }
}
