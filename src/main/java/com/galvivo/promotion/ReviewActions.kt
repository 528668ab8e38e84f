package com.galvivo.promotion

import android.content.DialogInterface
import android.view.View

/** How the review popup was closed, with the `type_button` value logged for it. */
internal enum class ReviewResult(val key: String) {
    REVIEW("ok"),
    NEXT("next"),
    CANCEL("no");
}

/** The close button (labelNo): the player declines. */
internal class ReviewCloseAction(private val listener: PromotionReviewDialog.PromotionReviewDialogListener?) : View.OnClickListener {
    override fun onClick(v: View?) {
        listener?.onCancel()
    }
}

/** The sub button (labelNext): ask again later. */
internal class ReviewNextAction(private val listener: PromotionReviewDialog.PromotionReviewDialogListener?) : View.OnClickListener {
    override fun onClick(v: View?) {
        listener?.onNext()
    }
}

/** Back key: the same as declining. */
internal class ReviewCancelAction(private val listener: PromotionReviewDialog.PromotionReviewDialogListener?) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        listener?.onCancel()
    }
}

internal class ReviewShowAction(private val listener: PromotionReviewDialog.PromotionReviewDialogListener?) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        listener?.onDialogShow()
    }
}
