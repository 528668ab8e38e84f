/*
 * An image button that shows the icon of a share target: setting buttonSNSType stores the type and
 * swaps in that type's drawable, looked up by resource name.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import com.galvivo.base.Resource

internal class PromotionUAShareButton : AppCompatImageButton {
    /**
     * Defaults to URL, but writing this field directly does not change the image; only the
     * buttonSNSType setter does that.
     */
    internal var type: PromotionUAShareDialog.SnsType = PromotionUAShareDialog.SnsType.URL
    /**
     * Kept from whichever constructor ran and used for the drawable lookups.
     */
    internal var context: Context

    constructor(context: Context) : super(context) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.context = context
    }

    var buttonSNSType: PromotionUAShareDialog.SnsType
        get() = type
        set(type) {
            this.type = type
            // The image is reloaded on every set, even when the type is unchanged.
            setImageDrawable(getSNSDrawable(type))
        }

    private fun getSNSDrawable(type: PromotionUAShareDialog.SnsType): Drawable? {
        // Each listed type maps to a drawable resource name, and any type not listed gets -1.
        val drawableId: Int = when (type) {
            PromotionUAShareDialog.SnsType.KAKAO -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_kakao"
            )
            PromotionUAShareDialog.SnsType.LINE -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_line"
            )
            PromotionUAShareDialog.SnsType.FACEBOOK -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_facebook"
            )
            PromotionUAShareDialog.SnsType.WHATSAPP -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_whatsapp"
            )
            PromotionUAShareDialog.SnsType.MESSENGER -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_messenger"
            )
            PromotionUAShareDialog.SnsType.WECHAT -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_wechat"
            )
            PromotionUAShareDialog.SnsType.URL -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_url"
            )
            PromotionUAShareDialog.SnsType.SMS -> Resource.getDrawableId(
                context,
                "promotion_ua_share_btn_sms"
            )
            else -> -1
        }
        // An id of 0 or less gives null, so the setter clears the image when the lookup yields no
        // positive id.
        return if (drawableId > 0) {
            AppCompatResources.getDrawable(context, drawableId)
        } else null
    }
}
