/*
 * Sends promotion-server requests and parses their JSON replies into small model objects. Every
 * request method except cpi creates a typed Protocol and calls setBasePostBody, which attaches
 * user and game sections built by putPromotionBasePostData from the account, device and
 * configuration state. Most methods then set a promotion section of their own fields, call
 * request, and pass the typed response to the caller's callback. init and banner also turn arrays
 * in the reply into WebViewInfo, BannerImageInfo or PromotionBanner lists. additionalInfo is
 * shared state that is copied into the game section whenever a base body is built.
 */
package com.galvivo.promotion

import android.text.TextUtils
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.promotionv2.Banner
import com.prilerex.hiveprotocol.promotionv2.Cpi
import com.prilerex.hiveprotocol.promotionv2.Init
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.prilerex.hiveprotocol.promotionv2.MoreGamesClick
import com.prilerex.hiveprotocol.promotionv2.NewsLogClickBanner
import com.prilerex.hiveprotocol.promotionv2.NewsLogOpenBanner
import com.prilerex.hiveprotocol.promotionv2.Review
import com.prilerex.hiveprotocol.promotionv2.ReviewClick
import com.prilerex.hiveprotocol.promotionv2.UaUser
import com.prilerex.hiveprotocol.promotionv2.VideoClose
import com.prilerex.hiveprotocol.promotionv2.VideoEnd
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONException
import org.json.JSONObject

object PromotionNetwork {
    /**
     * Read each time a base body is built, so a new value only reaches requests made after it is
     * assigned.
     */
    var additionalInfo = ""

    fun init(
        contentKey: String?,
        webViewType: Promotion.PromotionWebviewType,
        forced: Boolean,
        argDeeplinkJsonObj: JSONObject? = null,
        callback: (Init, Int, ArrayList<WebViewInfo>) -> Unit
    ) {
        // Delegates to the four-list overload and drops the BannerImageInfo list, for callers that
        // only need the web view entries.
        init(contentKey, webViewType, forced, argDeeplinkJsonObj) { response: Init, resultCode: Int, webViewInfos: ArrayList<WebViewInfo>, _: ArrayList<BannerImageInfo> ->
            callback(response, resultCode, webViewInfos)
        }
    }

    fun init(
        contentKey: String?,
        webViewType: Promotion.PromotionWebviewType,
        forced: Boolean,
        argDeeplinkJsonObj: JSONObject? = null,
        callback: (Init, Int, ArrayList<WebViewInfo>, ArrayList<BannerImageInfo>) -> Unit
    ) {
        val protocol = Protocol<Init>()
        val promotion = JSONObject().apply {
            // If any put throws, a warning is logged and the partly filled object is still sent,
            // because the request goes ahead after the catch.
            try {
                put(KEY_content_key, contentKey)
                // pid is always 0 in an init request.
                put(KEY_pid, 0)
                put(KEY_type_webview, webViewType.value)
                // The boolean travels as the strings "on" and "off", not as a JSON boolean.
                put(KEY_forced, if (forced) "on" else "off")
                put(KEY_deeplink, argDeeplinkJsonObj)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] init Exception: $e")
            }
        }
        // setBasePostBody runs before the promotion section is set, so the JSON null it may put
        // under promotion is then replaced by the built object.
        setBasePostBody(protocol)
        protocol.setParam(KEY_promotion, promotion)
        protocol.request { response ->
            val webViewInfos = ArrayList<WebViewInfo>()
            val bannerImageInfos = ArrayList<BannerImageInfo>()
            // A missing array leaves the list empty; getJSONObject expects every element to be a
            // JSON object.
            response.response.webViewInfoJsonArray?.let { array ->
                for (i in 0 until array.length()) {
                    webViewInfos.add(WebViewInfo(array.getJSONObject(i)))
                }
            }
            response.response.imageListArray?.let { array ->
                for (i in 0 until array.length()) {
                    bannerImageInfos.add(BannerImageInfo(array.getJSONObject(i)))
                }
            }
            // resultCode is read from the inner response and passed separately, so callers can
            // branch on it without unpacking the response.
            callback(response, response.response.resultCode, webViewInfos, bannerImageInfos)
        }
    }

    fun review(callback: (Review) -> Unit) {
        val protocol = Protocol<Review>()
        setBasePostBody(protocol)
        protocol.request { callback(it) }
    }

    fun reviewClick(
        userSelected: String,
        callback: (ReviewClick) -> Unit
    ) {
        val protocol = Protocol<ReviewClick>()
        val promotion = JSONObject().apply {
            try {
                put(KEY_type_button, userSelected)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] reviewClick Exception: $e")
            }
        }
        setBasePostBody(protocol)
        protocol.setParam(KEY_promotion, promotion)
        protocol.request { callback(it) }
        // The analytics event is sent after request is called, whatever the server replies.
        AnalyticsImpl.sendReviewClick(userSelected)
    }

    fun moreGames(callback: (MoreGames) -> Unit) {
        val protocol = Protocol<MoreGames>()
        setBasePostBody(protocol)
        protocol.request { callback(it) }
    }

    fun moreGamesClick(
        userSelected: String,
        callback: (MoreGamesClick) -> Unit
    ) {
        val protocol = Protocol<MoreGamesClick>()
        val promotion = JSONObject().apply {
            try {
                put(KEY_type_button, userSelected)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
            }
        }
        setBasePostBody(protocol)
        protocol.setParam(KEY_promotion, promotion)
        protocol.request { callback(it) }
    }

    fun videoEnd(
        pid: Int,
        callback: (VideoEnd) -> Unit
    ){
        val protocol = Protocol<VideoEnd>()
        val promotion = JSONObject().apply {
            try {
                put(KEY_pid, pid)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] videoEnd Exception: $e")
            }
        }
        setBasePostBody(protocol)
        protocol.setParam(KEY_promotion, promotion)
        protocol.request { callback(it) }
    }

    fun videoClose(
        pid: Int, type: String, errorMessage: String, runtime: Int,
        callback: (VideoClose) -> Unit
    ){
        val protocol = Protocol<VideoClose>()
        val promotion = JSONObject().apply {
            try {
                put(KEY_pid, pid)
                put(KEY_type_video_close, type)
                put(KEY_message, errorMessage)
                put(KEY_runtime, runtime)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] videoClose Exception: $e")
            }
        }
        setBasePostBody(protocol)
        protocol.setParam(KEY_promotion, promotion)
        protocol.request { callback(it) }
    }

    fun uaUser(callback: (UaUser, Promotion.AppInvitationData) -> Unit) {
        val protocol = Protocol<UaUser>()
        setBasePostBody(protocol)
        // The AppInvitationData is built from the same response before the callback runs, so the
        // caller gets both together.
        protocol.request { callback(it, Promotion.AppInvitationData(it)) }
    }

    fun newsLogOpenAPI(
        webviewInfo: WebViewInfo,
        callback: (NewsLogOpenBanner) -> Unit
    ) {
        val protocol = Protocol<NewsLogOpenBanner>()
        val promotion = JSONObject().apply {
            try {
                put(KEY_pid, webviewInfo.pid)
                // bucketNumber comes from the optional banner detail; with no banner_detail the
                // safe call yields null.
                put(KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogOpenAPI Exception: $e")
            }
        }
        setBasePostBody(protocol)
        protocol.setParam(KEY_promotion, promotion)
        protocol.request { callback(it) }
    }

    fun newsLogClickAPI(
        webviewInfo: WebViewInfo,
        callback: (NewsLogClickBanner) -> Unit
    ) {
        val protocol = Protocol<NewsLogClickBanner>()
        val promotion = JSONObject().apply {
            try {
                put(KEY_pid, webviewInfo.pid)
                put(KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
            }
        }
        setBasePostBody(protocol)
        protocol.setParam(KEY_promotion, promotion)
        protocol.request { callback(it) }
    }

    /**
     * Unlike the other requests, cpi does not call setBasePostBody: each field is set as a flat
     * protocol parameter, with no user, game or promotion sections.
     */
    fun cpi(authType: String, callback: (Cpi) -> Unit) {
        val protocol = Protocol<Cpi>().apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                // The DID key depends on authType: only an exact "v1" (TextUtils.equals also
                // accepts two nulls) reads AuthKeys.DID; "v4" or any other value reads
                // AuthV4Keys.DID.
                setParam(KEY_did, Property.INSTANCE.getValue(if (TextUtils.equals(authType, "v1")) AuthKeys.DID else AuthV4Keys.DID))
                setParam(KEY_vid_type, authType)
                setParam(KEY_device, Android.deviceModel)
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_referrer, Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER))
                setParam(KEY_game_language, ConfigurationImpl.getHiveLanguage())
                setParam(KEY_device_language, Android.language)
                setParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
                setParam(KEY_imei, Android.deviceID)
                setParam(KEY_advertising_id, Android.advertisingId)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] cpi Exception: $e")
            }
        }
        protocol.request { callback(it) }
    }

    fun banner(typeCamp: String, typeBanner: String, callback: (Banner, ArrayList<Promotion.PromotionBanner>) -> Unit) {
        val protocol = Protocol<Banner>()
        val promotion = JSONObject().apply {
            try {
                put(KEY_type_camp, typeCamp)
                put(KEY_type_banner, typeBanner)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] banner Exception: $e")
            }
        }
        setBasePostBody(protocol)
        protocol.setParam(KEY_promotion, promotion)
        protocol.request { banner ->
            // Each element of the "banner" array becomes one PromotionBanner; a missing array gives none.
            val array = banner.response.bannerJsonArray
            val list = ArrayList<Promotion.PromotionBanner>()
            // optJSONObject returns null for an element that is not an object, so such elements
            // are skipped, not turned into empty banners.
            for (i in 0 until (array?.length() ?: 0)) array?.optJSONObject(i)?.let { list.add(Promotion.PromotionBanner(it)) }
            callback(banner, list)
        }
    }

    /**
     * Holds the type and colors of a web view; every color keeps its default until the source JSON
     * supplies one.
     */
    class ViewAppearance(private val jsonObj: JSONObject) {

        var type: String = ""
        var frameColor: String = "#ff9030"
        var navbarColor: String = "#ba9d81"
        var navbarButtonInactiveColor: String = "#f9f9f9"

        init {
            try {
                // getString throws when "type" is missing; the catch then skips the three color
                // reads, so all colors keep their defaults even if the JSON has them.
                type = jsonObj.getString("type")

                frameColor = jsonObj.optString("frame_color", "#ff9030")
                navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

    }

    /**
     * startDate and expire use -1 for a value that was not parsed.
     */
    class Badge(private val jsonObj: JSONObject) {

        var typeBadge: String = ""
        var startDate = -1
        var expire: Int = -1

        init {
            try {
                // The fields are read in order and the first missing key stops the rest: without
                // "startdate", typeBadge is set but startDate and expire stay -1.
                typeBadge = jsonObj.getString("type_badge")
                startDate = jsonObj.getInt("startdate")
                expire = jsonObj.getInt("expire_second")
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] Badge Exception: $e")
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

    }

    class WebBanner(private val jsonObj: JSONObject) {

        var use: Int

        init {
            // optInt gives 0 when "use" is missing or not a number.
            use = jsonObj.optInt("use")
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

    }

    /**
     * Parses a banner's image, link and optional event period, keeping the raw JSON text for later
     * use.
     */
    class BannerDetail(private val jsonObj: JSONObject) {

        var rawdata: String? = null
        var bucketNumber: Int = 0
        var imageUrl: String? = null
        var bannerLink: String? = null
        var typeLink: String? = null
        var eventPeriod: EventPeriod? = null

        init {
            // Set before the try, so rawdata always holds the JSON text even when a later
            // getString fails.
            rawdata = jsonObj.toString()
            try {
                bucketNumber = jsonObj.optInt("bucket_number")
                // image, link and type_link are required in that order; a missing one throws, and
                // the fields after it, including eventPeriod, stay null.
                imageUrl = jsonObj.getString("image")
                bannerLink = jsonObj.getString("link")
                typeLink = jsonObj.getString("type_link")

                val eventPeriodObj = jsonObj.optJSONObject("event_period")
                if (eventPeriodObj != null) {
                    eventPeriod = EventPeriod(eventPeriodObj)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

        /**
         * Reads its text fields only when visiable is exactly "y"; any other value, "Y" included,
         * leaves them null.
         */
        class EventPeriod(jsonObj: JSONObject) {

            var visiable = "n"
            var periodText: String? = null
            var message: String? = null
            var time: String? = null

            init {
                try {
                    visiable = jsonObj.optString("visiable", "n")
                    if ("y" == visiable) {
                        // The null fallback keeps periodText null when "text" is absent, whereas
                        // message and time become empty strings.
                        periodText = jsonObj.optString("text", null)
                        message = jsonObj.optString("message")
                        time = jsonObj.optString("time")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        }

    }

    /**
     * Describes one web view entry from the init reply; plain fields fall back to "" or 0, and
     * nested parts stay null unless present as objects.
     */
    class WebViewInfo(private val jsonObj: JSONObject) {

        var url: String
        var typeWebView: String
        var contentKey: String
        var pid: Int
        var state: Int
        var style: String
        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var bannerDetail: BannerDetail? = null
        var webBanner: WebBanner? = null

        init {
            // All top-level reads use opt methods, so a sparse entry never throws here; only the
            // nested constructors can log their own parse problems.
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")

            run {
                val badgeObj = jsonObj.optJSONObject("badge")
                if (badgeObj != null) {
                    badge = Badge(badgeObj)
                }
            }
            run {
                val appearanceObj = jsonObj.optJSONObject("appearance")
                if (appearanceObj != null) {
                    appearance = ViewAppearance(appearanceObj)
                }
            }
            run {
                val bannerDetailObj = jsonObj.optJSONObject("banner_detail")
                if (bannerDetailObj != null) {
                    bannerDetail = BannerDetail(bannerDetailObj)
                }
            }
            run {
                val webBannerObj = jsonObj.optJSONObject("web_banner")
                if (webBannerObj != null) {
                    webBanner = WebBanner(webBannerObj)
                }
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

    }

    /**
     * Collects the images of one promotion by pid; a parse failure keeps the images added before
     * it.
     */
    class BannerImageInfo(private val jsonObj: JSONObject) {

        var pid : Int = 0
        var imageUrls = ArrayList<BannerImage>()
        init {
            try {
                pid = jsonObj.optInt("pid")
                val tmpArray = jsonObj.optJSONArray("images")
                if (tmpArray != null) {
                    // getJSONObject throws on a non-object element, ending the loop inside the
                    // try, so later images are dropped.
                    for (i in 0 until tmpArray.length()) {
                        val json = tmpArray.getJSONObject(i)
                        val data = BannerImage(json)
                        imageUrls.add(data)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * url is required; when it is missing getString throws and url stays null, while
         * bucketNumber keeps what optInt read, or 0.
         */
        class BannerImage(jsonObject: JSONObject) {

            var bucketNumber = 0
            var url: String? = null

            init {
                try {
                    bucketNumber = jsonObject.optInt("bucket_number")
                    url = jsonObject.getString("url")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

    }

    /** The views' form of the call below: `PromotionNetwork.putPromotionBasePostData(JSONObject())`. */
    @JvmName("putPromotionBasePostDataInto")
    internal fun putPromotionBasePostData(json: JSONObject): JSONObject = json.putPromotionBasePostData()

    /**
     * Fills the receiver with the user, game and promotion sections and returns that same object.
     * A failure is logged and leaves whatever was already put.
     */
    internal fun JSONObject.putPromotionBasePostData(): JSONObject = apply {
        LoggerImpl.i("[PromotionNetwork] putPromotionBasePostData")
        try {
            val accountV4 = AuthV4Impl.getAccountV4()
            val vid : String?
            val vidType : String?
            if (accountV4.vid.isNullOrBlank()) {
                vid = "-703"
                vidType = "v1"
            }
            else {
                vid = accountV4.vid
                vidType = accountV4.vidType
            }
            // The DID always comes from AuthKeys.DID here, whatever vidType is, unlike in cpi.
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val display = Android.getDisplaySize(HiveActivity.recentActivity)

            val user = JSONObject().apply {
                putCI(this)
                put(KEY_vid, vid)
                put(KEY_vid_type, vidType)
                put(KEY_uid, accountV4.uid)
                put(KEY_world, ConfigurationImpl.serverId)
                put(KEY_did, did)
                put(KEY_mac, JSONObject.NULL)
                put(KEY_mcc, Android.mobileCountryCode)
                put(KEY_advertising_id, Android.advertisingId)
                put(KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking()) 1 else 0)
                put(KEY_imei, Android.deviceID)
                put(KEY_language, ConfigurationImpl.getHiveLanguage())
                put(KEY_country, Android.country)
                // Width and height are sent as strings, e.g. a display of 1080 by 2340 gives
                // "1080" and "2340".
                put(KEY_width, "${display.x}")
                put(KEY_height, "${display.y}")
                put(KEY_device, Android.deviceModel)
                put(KEY_os_version, Android.OSVersion)
            }
            val game = JSONObject().apply {
                put(KEY_appid, Configuration.appId)
                put(KEY_app_version, Android.appVersion)
                put(KEY_app_versioncode, Android.appVersionCode)
                put(KEY_lib_version, JSONObject.NULL)
                put(KEY_sdk_version, Configuration.hiveSDKVersion)
                put(KEY_additionalinfo, additionalInfo)
            }

            put(KEY_user, user)
            put(KEY_game, game)
            // The promotion section starts as JSON null; request methods that need one set it
            // afterwards on the protocol.
            put(KEY_promotion, JSONObject.NULL)

        } catch (e : Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] putPromotionBasePostData Exception : $e")
        }
    }

    /**
     * Builds a fresh base object on each call, so the current account, device values and
     * additionalInfo are read per request. Only the user and game sections are copied onto the
     * protocol.
     */
    private fun setBasePostBody(protocol: Protocol<*>) : Protocol<*> = protocol.apply {
        LoggerImpl.i("[PromotionNetwork] setBasePostBody")
        val protocolBasePost = JSONObject().putPromotionBasePostData()
        // KEY_user.value gives the plain string name that optJSONObject needs to read back the
        // section just built.
        protocol.setParam(KEY_user, protocolBasePost.optJSONObject(KEY_user.value))
        protocol.setParam(KEY_game, protocolBasePost.optJSONObject(KEY_game.value))

        // promotion is set to JSON null only when the protocol has none yet, so an existing
        // promotion value is never overwritten here.
        if(protocol.isNull(KEY_promotion))
            protocol.setParam(KEY_promotion, JSONObject.NULL)
    }
}
