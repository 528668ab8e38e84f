package com.galvivo.platformhelper

import android.net.Uri

/**
 * What PlatformHelper.share hands to the OS share sheet. TEXT shares [text] and [url]; MEDIA also
 * attaches [media]; FACEBOOK shares only [appInviteUrl], with [appInvitePreviewImageUrl] as its
 * preview.
 */
data class PlatformShare(
    var type: ShareType = ShareType.TEXT,
    var text: String? = null,
    var media: ArrayList<Uri>? = null,
    var url: String? = null,
    var appInviteUrl: String? = null,
    var appInvitePreviewImageUrl: String? = null
) {
    enum class ShareType { TEXT, MEDIA, FACEBOOK }
}
