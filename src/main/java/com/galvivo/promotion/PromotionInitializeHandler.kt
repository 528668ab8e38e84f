/*
 * Runs after the promotion init response to warm the image cache. A failed response is only
 * logged. On success, each non-empty banner-detail image URL from the web views is pre-downloaded
 * to disk, not memory, and then each banner image URL not already fetched that way is
 * pre-downloaded too.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.analytics.logger.LoggerImpl
import com.nostra13.universalimageloader.core.DisplayImageOptions

internal object PromotionInitializeHandler : (com.prilerex.hiveprotocol.promotionv2.Init, Int, ArrayList<PromotionNetwork.WebViewInfo>, ArrayList<PromotionNetwork.BannerImageInfo>) -> Unit{

    override fun invoke(
        response: com.prilerex.hiveprotocol.promotionv2.Init,
        result: Int,
        webViewInfos: ArrayList<PromotionNetwork.WebViewInfo>,
        bannerImageInfos: ArrayList<PromotionNetwork.BannerImageInfo>
    ) {
        if(response.response.isFailure){
            LoggerImpl.w(Promotion.TAG, "[initialize] promotion banner detail request failed : ${response.response}")
            return
        }

        LoggerImpl.i(Promotion.TAG, "[initialize] promotion banner detail success : $bannerImageInfos")

        val optionBuilder = DisplayImageOptions.Builder()
        optionBuilder.cacheInMemory(false)
        optionBuilder.cacheOnDisk(true)
        val options = optionBuilder.build()

        // Only web-view URLs are recorded here. For example, with web-view URL A and banner URLs
        // A, B and B, the second loop skips A but requests B twice, because banner URLs are not
        // added to this list.
        val downloaded = ArrayList<String>()
        for(info in webViewInfos){
            val imageUrl = info.bannerDetail?.imageUrl
            if(!imageUrl.isNullOrEmpty()){
                imageUrl?.let{
                    PromotionImpl.preDownloadBannerImage(it, options)
                    downloaded.add(it)
                }
            }
        }

        // skip banner images whose url was already fetched for a web view
        for(info in bannerImageInfos){
            val urls = info.imageUrls
            urls?.let{
                for(map in it){
                    if(!map.url.isNullOrEmpty() && !downloaded.contains(map.url)){
                        map.url?.let{
                            PromotionImpl.preDownloadBannerImage(it, options)
                        }
                    }
                }
            }
        }
    }
}
