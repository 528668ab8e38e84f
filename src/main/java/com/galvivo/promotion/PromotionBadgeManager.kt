package com.galvivo.promotion

import com.galvivo.Promotion.PromotionBadgeInfo
import com.galvivo.Promotion.PromotionBadgeTarget
import com.galvivo.base.Property

/**
 * Remembers when the player last opened each view (news, notice, a custom view or board by its
 * content key), so a badge only shows for contents that started after that and have not expired.
 */
internal object PromotionBadgeManager {

    private fun key(target: PromotionBadgeTarget, contentKey: String?) =
        PromotionKeys.BADGE_READ_AT + target.name + (if (contentKey.isNullOrBlank()) "" else ".$contentKey")

    /** Called when a view is requested: its badge is read from now on. */
    fun memorizeContentsRequest(target: PromotionBadgeTarget, contentKey: String?) {
        Property.INSTANCE.setValue(key(target, contentKey), (System.currentTimeMillis() / 1000).toString())
        Property.INSTANCE.writeProperties()
    }

    /** The web view type's badge target; other types carry no badge. */
    fun targetOf(typeWebView: String): PromotionBadgeTarget? = when (typeWebView) {
        "news" -> PromotionBadgeTarget.NEWS
        "notice" -> PromotionBadgeTarget.NOTICE
        "custom_view" -> PromotionBadgeTarget.CUSTOMVIEW
        "custom_board" -> PromotionBadgeTarget.CUSTOMBOARD
        else -> null
    }

    /**
     * The badges to show: entries with a badge whose start is after the last opening of their
     * target (news and notice by target, custom ones by content key) and whose expiry
     * (start + expire_second, when positive) has not passed.
     */
    fun filterBadges(webViewInfos: List<PromotionNetwork.WebViewInfo>, nowSeconds: Long = System.currentTimeMillis() / 1000): ArrayList<PromotionBadgeInfo> {
        val badges = ArrayList<PromotionBadgeInfo>()
        for (info in webViewInfos) {
            val badge = info.badge ?: continue
            val target = targetOf(info.typeWebView) ?: continue
            if (badge.typeBadge.isBlank() || badge.startDate < 0) continue
            if (badge.expire > 0 && badge.startDate + badge.expire.toLong() <= nowSeconds) continue
            val contentKey = if (target == PromotionBadgeTarget.CUSTOMVIEW || target == PromotionBadgeTarget.CUSTOMBOARD) info.contentKey else null
            val readAt = Property.INSTANCE.getValue(key(target, contentKey))?.toLongOrNull() ?: -1L
            if (badge.startDate <= readAt) continue
            badges.add(PromotionBadgeInfo(target, info.contentKey, badge.typeBadge))
        }
        return badges
    }
}
