package com.galvivo.promotion

/** Keys of the promotion values kept in the property file (base.Property). */
object PromotionKeys {
    /** The offerwall's last `state` from the server: "1" enabled, "0" disabled. */
    const val OFFERWALL_STATE: String = "promotion.offerwall_state"
    /** Stored as its own value once the companion (acquisition) request succeeded. */
    const val IS_COMPANION_SENDED: String = "promotion.is_companion_sended"
    /** The appVersionCode for which the download info (cpi) was sent. */
    const val DOWNLOAD_INFO_VERSION: String = "promotion.download_info_version"
    /** The pid of the video promotion being played, and when it started (ms, as a string). */
    const val VIDEO_PROMOTION_PID: String = "promotion.video_promotion_pid"
    const val VIDEO_PROMOTION_START_AT: String = "promotion.video_promotion_start_at"
    /** The last time (s) each badge target and content key was opened; the key is suffixed. */
    const val BADGE_READ_AT: String = "promotion.badge_read_at."
}
