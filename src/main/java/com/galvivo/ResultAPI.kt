/*
 * Decides success from errorCode alone, which must equal SUCCESS, and gives Kotlin and Java
 * callers both property and function forms of the check. A result can be built in two ways. The
 * primary constructor takes the category and the reason separately and never checks one against
 * the other. The two-argument constructor takes the category from Code.category, so only that form
 * keeps errorCode equal to code.category.
 */
package com.galvivo

/**
 * The result every public API hands to its listener.
 *
 * [errorCode] is the category (one of the companion constants, [SUCCESS] = 0) and [code] the exact
 * reason. Callers write both `isSuccess` and `isSuccess()` (Java writes `getCode()` and
 * `isSuccess()`), so each check exists as a property and as a function.
 */
class ResultAPI @JvmOverloads constructor(
    responseCode: Int = SUCCESS,
    code: Code = Code.Success,
    message: String? = null
) {

    /** A code with its own category: the two-argument form used where only the reason is known. */
    constructor(code: Code, message: String?) : this(code.category, code, message)

    /**
     * A var, so code can be reassigned after construction while errorCode stays fixed; changing
     * code therefore never changes isSuccess.
     */
    var code: Code = code

    /**
     * Taken from responseCode as given and not checked against code.category, so
     * ResultAPI(SUCCESS, Code.IAPV4FailPayment) counts as a success.
     */
    val errorCode: Int = responseCode

    /**
     * Mutable and nullable; errorMessage reads the same value.
     */
    var message: String? = message

    /**
     * Computed on each read, so setting message later also changes errorMessage.
     */
    val errorMessage: String?
        get() = message

    /**
     * A Kotlin property named isSuccess gets a JVM getter named isSuccess(), which would clash
     * with the isSuccess() function below. JvmName renames the getter to isSuccessValue so both
     * can exist.
     */
    @get:JvmName("isSuccessValue")
    val isSuccess: Boolean
        get() = errorCode == SUCCESS

    /**
     * Renamed to avoid the same clash with isFailure(). It is the negation of isSuccess, so every
     * nonzero errorCode, including UNKNOWN (-1), is a failure.
     */
    @get:JvmName("isFailureValue")
    val isFailure: Boolean
        get() = !isSuccess

    /**
     * The function form for callers that write isSuccess(); it returns the property.
     */
    fun isSuccess(): Boolean = isSuccess

    fun isFailure(): Boolean = isFailure

    /**
     * Prints errorCode as its number and code as the enum name.
     */
    override fun toString(): String = "ResultAPI(errorCode=$errorCode, code=$code, message=$message)"

    /**
     * The categories are plain Int constants, not an enum, so errorCode can hold any Int,
     * including values not listed here.
     */
    companion object {
        // Categories. Distinct values with SUCCESS = 0; iapv2 restore keeps the higher errorCode of
        // two results, with UNKNOWN as its "nothing kept yet" value, so UNKNOWN sorts lowest.
        const val UNKNOWN = -1
        /**
         * The default in the primary constructor, so ResultAPI() is SUCCESS with Code.Success and
         * no message.
         */
        const val SUCCESS = 0
        const val INVALID_PARAM = 1
        const val NOT_SUPPORTED = 2
        const val IN_PROGRESS = 3
        const val NETWORK = 4
        const val NEED_INITIALIZE = 5
        const val RESPONSE_FAIL = 6
        const val INVALID_SESSION = 7
        const val CANCELED = 8
        const val NEED_RESTORE = 9
        const val RESTORE_NOT_OWNED = 10
        const val BLACKLIST = 11
        const val AUTHORIZED = 12
        const val CONFLICT_PLAYER = 13
        const val DEVELOPER_ERROR = 14
        const val DUPLICATED_PROMOTION_CODE = 15
        const val ITEM_PENDING = 16
        /**
         * PLAYER_CHANGE is the highest category, at 17; a new category needs a value that no other
         * constant uses.
         */
        const val PLAYER_CHANGE = 17
    }

    /**
     * The exact reason of a result. [category] is the errorCode the two-argument constructor gives
     * it (the one its call sites pair it with); [key] names the string resource that describes it
     * (`Resource.getString(code.key)`, the caller falls back to [name]).
     */
    enum class Code(val category: Int) {
        /**
         * Each constant's category is given explicitly as its constructor argument. It is not
         * derived from the constant's name or group, so codes in one group can fall into different
         * categories.
         */
        Success(SUCCESS),
        CommonUnknown(UNKNOWN),

        // Auth
        AuthInvalidServerResponse(RESPONSE_FAIL),
        AuthInvalidUser(INVALID_SESSION),
        AuthNetworkErrorRequestAdultConfirm(NETWORK),
        AuthServerResponseNotSuccessful(RESPONSE_FAIL),
        AuthUserCanceled(CANCELED),
        /**
         * All five blacklist codes share BLACKLIST, so only code tells them apart. The same holds
         * for the five maintenance codes, which share RESPONSE_FAIL.
         */
        AuthUserInBlacklistActionDefault_DoExit(BLACKLIST),
        AuthUserInBlacklistActionDone(BLACKLIST),
        AuthUserInBlacklistActionExit_DoExit(BLACKLIST),
        AuthUserInBlacklistActionOpenURL_DoExit(BLACKLIST),
        AuthUserInBlacklistTimeover_DoExit(BLACKLIST),

        // AuthV4
        AuthV4AlreadyAuthorized(AUTHORIZED),
        AuthV4CancelDialog(CANCELED),
        /**
         * The only code in CONFLICT_PLAYER. AUTHORIZED, PLAYER_CHANGE and
         * DUPLICATED_PROMOTION_CODE likewise each hold a single code.
         */
        AuthV4ConflictPlayer(CONFLICT_PLAYER),
        AuthV4ConflictPlayerHandlingFail(RESPONSE_FAIL),
        AuthV4FacebookCancel(CANCELED),
        AuthV4FacebookInvalidResponseData(RESPONSE_FAIL),
        AuthV4FacebookResponseError(RESPONSE_FAIL),
        AuthV4FacebookResponseFailGetFriends(RESPONSE_FAIL),
        AuthV4FacebookResponseFailUploadProfile(INVALID_SESSION),
        AuthV4GoogleLogout(CANCELED),
        AuthV4GoogleNeedSignIn(CANCELED),
        AuthV4GoogleNotSupported(RESPONSE_FAIL),
        AuthV4GoogleResponseFailAchievementsIncrement(RESPONSE_FAIL),
        AuthV4GoogleResponseFailAchievementsReveal(RESPONSE_FAIL),
        AuthV4GoogleResponseFailAchievementsUnlock(RESPONSE_FAIL),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(RESPONSE_FAIL),
        AuthV4GoogleResponseFailLogin(RESPONSE_FAIL),
        AuthV4GoogleResponseFailLogout(RESPONSE_FAIL),
        AuthV4GoogleResponseFailShowAchievements(RESPONSE_FAIL),
        AuthV4GoogleResponseFailShowLeaderboards(RESPONSE_FAIL),
        AuthV4HIVECancel(CANCELED),
        AuthV4HIVEInvalidParam(INVALID_PARAM),
        AuthV4HIVEResponseError(NETWORK),
        AuthV4InProgress(IN_PROGRESS),
        AuthV4InvalidConflictInfo(INVALID_PARAM),
        AuthV4InvalidParamDid(NETWORK),
        AuthV4InvalidParamPlayerID(INVALID_PARAM),
        AuthV4InvalidPlayeridList(INVALID_PARAM),
        AuthV4InvalidProviderType(INVALID_PARAM),
        AuthV4InvalidResponseData(RESPONSE_FAIL),
        AuthV4InvalidSavedPlayerInfo(INVALID_PARAM),
        AuthV4InvalidSession(INVALID_SESSION),
        AuthV4InvalidSigninSelection(RESPONSE_FAIL),
        AuthV4JsonException(INVALID_PARAM),
        AuthV4LineCancel(CANCELED),
        AuthV4LineInvalidParam(RESPONSE_FAIL),
        AuthV4LineNetworkError(NETWORK),
        AuthV4LineResponseError(RESPONSE_FAIL),
        AuthV4MaintenanceActionDefault_DoExit(RESPONSE_FAIL),
        AuthV4MaintenanceActionDone(RESPONSE_FAIL),
        AuthV4MaintenanceActionExit_DoExit(RESPONSE_FAIL),
        AuthV4MaintenanceActionOpenURL_DoExit(RESPONSE_FAIL),
        AuthV4MaintenanceTimeover_DoExit(RESPONSE_FAIL),
        AuthV4NeedSignIn(INVALID_SESSION),
        AuthV4NetworkError(NETWORK),
        AuthV4NotInitialized(NEED_INITIALIZE),
        AuthV4NotSupportedProviderType(INVALID_PARAM),
        AuthV4PlayerChange(PLAYER_CHANGE),
        AuthV4ProviderAlreadyConnected(INVALID_PARAM),
        AuthV4ProviderAlreadyDisconnected(INVALID_PARAM),
        AuthV4ResponseFailGetFriendList(RESPONSE_FAIL),
        AuthV4ResponseFailProviderUserID(RESPONSE_FAIL),
        AuthV4ServerResponseError(RESPONSE_FAIL),
        AuthV4SessionExist(INVALID_PARAM),
        AuthV4SessionNotExist(INVALID_PARAM),
        AuthV4TwitterInvalidParam(DEVELOPER_ERROR),
        AuthV4TwitterResponseError(RESPONSE_FAIL),
        AuthV4UserInBlacklist(BLACKLIST),
        AuthV4WebviewDialogError(NETWORK),
        AuthV4WechatInProgress(IN_PROGRESS),
        AuthV4WechatNotSupportedRequest(NOT_SUPPORTED),
        AuthV4WechatResponseError(NEED_INITIALIZE),
        /**
         * The Wechat login and user-info failures use UNKNOWN (-1), which isSuccess treats as a
         * failure like any other nonzero category.
         */
        AuthV4WechatResponseFailLogin(UNKNOWN),
        AuthV4WechatResponseFailUserInfo(UNKNOWN),

        // IAP
        IAPAppleReceiptNotConnected(NETWORK),
        IAPBlockedUser(BLACKLIST),
        IAPCancelPayment(CANCELED),
        IAPEmptyMarketURL(RESPONSE_FAIL),
        IAPEmptyProduct(INVALID_PARAM),
        IAPFailMarketInitialize(NETWORK),
        IAPFailPayment(RESPONSE_FAIL),
        IAPFailRestore(RESPONSE_FAIL),
        IAPInProgressMarketSelection(IN_PROGRESS),
        IAPInProgressPurchasing(IN_PROGRESS),
        IAPInvalidParamEmptyLocation(INVALID_PARAM),
        IAPInvalidParamEmptyMarketPID(INVALID_PARAM),
        IAPLebiBalanceNetworkError(NETWORK),
        IAPLebiBalanceParamJsonException(INVALID_PARAM),
        IAPLebiInitializeJsonException(INVALID_PARAM),
        IAPLebiInitializeNetworkError(NETWORK),
        IAPLebiInternalRequestException(RESPONSE_FAIL),
        IAPLebiPostException(RESPONSE_FAIL),
        IAPLebiPurchaseJsonException(INVALID_PARAM),
        IAPLebiPurchaseNetworkError(NETWORK),
        IAPLebiRestoreNetworkError(NETWORK),
        IAPLebiVerifyOrderJsonException(INVALID_PARAM),
        IAPLebiVerifyOrderNetworkError(NETWORK),
        IAPMarketNotSupportedAPI(NOT_SUPPORTED),
        IAPNeedLogin(INVALID_SESSION),
        /**
         * IAPNeedRestore, IAPV4NeedRestore and IAPV4OneStoreNeedRestore are the only codes in
         * NEED_RESTORE.
         */
        IAPNeedRestore(NEED_RESTORE),
        IAPNeedShopInitialize(INVALID_PARAM),
        IAPNetworkError(NETWORK),
        IAPNotInitialize(RESPONSE_FAIL),
        IAPNotSelectedMarket(RESPONSE_FAIL),
        IAPNotSupportedMarket(NOT_SUPPORTED),
        /**
         * RESTORE_NOT_OWNED holds IAPNothingToRestore, IAPV4NothingToRestore and
         * IAPV4PromoteMarketPidEmpty. IAPV4OneStoreNothingToRestore is RESPONSE_FAIL, so a check
         * for RESTORE_NOT_OWNED does not match it.
         */
        IAPNothingToRestore(RESTORE_NOT_OWNED),
        IAPPlayStoreLaunchPurchaseFlowException(RESPONSE_FAIL),
        IAPPlayStoreQueryInventoryFail(RESPONSE_FAIL),
        IAPPlayStoreSetupFail(RESPONSE_FAIL),
        IAPPromoCodeAlreadyUsed(DUPLICATED_PROMOTION_CODE),
        IAPPromoCodeMatchMultiMarketPID(DEVELOPER_ERROR),
        IAPPromoCodeNotMatchMarketPID(DEVELOPER_ERROR),
        IAPPurchaseParamJsonException(INVALID_PARAM),
        IAPServerDefaultError(RESPONSE_FAIL),

        // IAPV4
        IAPV4CancelMarketSelect(RESPONSE_FAIL),
        /**
         * Through the two-argument constructor, ResultAPI(Code.IAPV4CancelPayment, null) gets
         * errorCode CANCELED (8), isFailure true and a null message.
         */
        IAPV4CancelPayment(CANCELED),
        IAPV4EmptyMarketList(RESPONSE_FAIL),
        IAPV4EmptyMarketURL(RESPONSE_FAIL),
        IAPV4EmptyParamMarketPID(INVALID_PARAM),
        IAPV4EmptyProductList(RESPONSE_FAIL),
        IAPV4FailMarketConnect(NETWORK),
        IAPV4FailPayment(RESPONSE_FAIL),
        IAPV4FailToRestore(RESPONSE_FAIL),
        IAPV4FinishMarketPidEmpty(INVALID_PARAM),
        IAPV4InProgressMarketSelect(IN_PROGRESS),
        IAPV4InProgressPurchasing(IN_PROGRESS),
        IAPV4InProgressRestoring(IN_PROGRESS),
        IAPV4InvalidParamException(INVALID_PARAM),
        IAPV4LebiBalanceNetworkError(NETWORK),
        IAPV4LebiBalanceParamJsonException(INVALID_PARAM),
        IAPV4LebiCancel(CANCELED),
        IAPV4LebiFinishFail(RESPONSE_FAIL),
        IAPV4LebiInitializeJsonException(INVALID_PARAM),
        IAPV4LebiInitializeNetworkError(NETWORK),
        IAPV4LebiInternalRequestException(RESPONSE_FAIL),
        IAPV4LebiPostException(RESPONSE_FAIL),
        IAPV4LebiPurchaseJsonException(INVALID_PARAM),
        IAPV4LebiPurchaseNetworkError(NETWORK),
        IAPV4LebiRestoreNetworkError(NETWORK),
        IAPV4LebiVerifyOrderJsonException(INVALID_PARAM),
        IAPV4LebiVerifyOrderNetworkError(NETWORK),
        IAPV4MarketNotSupportedAPI(NOT_SUPPORTED),
        IAPV4NeedMarketConnect(RESPONSE_FAIL),
        IAPV4NeedRestore(NEED_RESTORE),
        IAPV4NeedSignIn(INVALID_SESSION),
        IAPV4NetworkError(NETWORK),
        IAPV4NotInitialize(NEED_INITIALIZE),
        IAPV4NotSupportedMarket(NOT_SUPPORTED),
        IAPV4NothingToRestore(RESTORE_NOT_OWNED),
        IAPV4OneStoreCancelPayment(CANCELED),
        IAPV4OneStoreError(RESPONSE_FAIL),
        IAPV4OneStoreFailPayment(RESPONSE_FAIL),
        IAPV4OneStoreNeedRestore(NEED_RESTORE),
        IAPV4OneStoreNeedSignIn(RESPONSE_FAIL),
        IAPV4OneStoreNothingToRestore(RESPONSE_FAIL),
        IAPV4OneStoreV5NeedUpdateException(RESPONSE_FAIL),
        IAPV4OneStoreV5RemoteException(RESPONSE_FAIL),
        IAPV4OneStoreV5SecurityException(RESPONSE_FAIL),
        IAPV4PlayStoreFinishFail(RESPONSE_FAIL),
        IAPV4PlayStoreLaunchPurchaseFlowException(RESPONSE_FAIL),
        /**
         * The only code in ITEM_PENDING, so errorCode == ITEM_PENDING identifies this code alone.
         */
        IAPV4PlayStorePending(ITEM_PENDING),
        IAPV4PlayStoreQueryInventoryFail(RESPONSE_FAIL),
        IAPV4PlayStoreSetupFail(RESPONSE_FAIL),
        IAPV4ProductNotExist(INVALID_PARAM),
        IAPV4ProductNotExistInIAPServer(RESPONSE_FAIL),
        IAPV4PromoteMarketPidEmpty(RESTORE_NOT_OWNED),
        IAPV4PurchaseParamJsonException(INVALID_PARAM),
        IAPV4ResponseError(NETWORK),
        IAPV4ServerResponseError(RESPONSE_FAIL),

        // Promotion
        PromotionAlreadyShowing(IN_PROGRESS),
        /**
         * Both playback codes carry SUCCESS, so ResultAPI(Code.PromotionCancelPlayback, null) has
         * errorCode 0 and isSuccess true.
         */
        PromotionCancelPlayback(SUCCESS),
        PromotionFinishPlayback(SUCCESS),
        PromotionInvalidResponseData(RESPONSE_FAIL),
        PromotionNetworkError(NETWORK),
        PromotionNotInitialized(NEED_INITIALIZE),
        PromotionServerResponseError(RESPONSE_FAIL),
        PromotionShareFailed(INVALID_PARAM),
        PromotionYTPlayerError(UNKNOWN),

        // Push
        PushAgeGateUnder13(NEED_INITIALIZE),
        PushInvalidParamLocalPush(INVALID_PARAM),
        PushInvalidParamRemotePush(INVALID_PARAM),
        PushNotInitialized(NEED_INITIALIZE),

        // SocialFacebook
        SocialFacebookCancelGetProfile(RESPONSE_FAIL),
        SocialFacebookResponseFailGetProfile(RESPONSE_FAIL),

        // SocialHIVE
        SocialHIVEInvalidParamGetProfiles(INVALID_PARAM),
        SocialHIVEInvalidParamSendMessage(INVALID_PARAM),
        SocialHIVENetworkErrorGetFriends(NETWORK),
        SocialHIVENetworkErrorGuestLogin(NETWORK),
        SocialHIVENetworkErrorSendMessage(NETWORK),
        SocialHIVEResponseFailGetFriends(INVALID_PARAM),
        SocialHIVEResponseFailGetMyProfile(RESPONSE_FAIL),
        SocialHIVEResponseFailGetPictureFromCamera(UNKNOWN),
        SocialHIVEResponseFailGetPictureFromGallery(UNKNOWN),
        SocialHIVEResponseFailGetProfiles(RESPONSE_FAIL),
        SocialHIVEResponseFailSendMessage(RESPONSE_FAIL),

        // UserEngagement
        UserEngagementAlreadySetReady(IN_PROGRESS),
        UserEngagementEmptyCouponId(INVALID_PARAM),
        UserEngagementEmptyMarketPid(INVALID_PARAM),
        UserEngagementListenerNotRegistered(INVALID_PARAM),
        /**
         * The last constant ends with a semicolon because members follow it; a new code goes
         * before it, or the semicolon has to move.
         */
        UserEngagementNotLogined(INVALID_SESSION);

        /**
         * Built from the constant's name on each read. IAPV4NeedSignIn gives
         * hive_result_iapv4needsignin, and underscores are kept, as in
         * hive_result_authv4maintenanceactiondone. lowercase() uses the root locale, so the key
         * does not vary with the device language. Renaming a constant changes its key.
         */
        val key: String
            get() = "hive_result_" + name.lowercase()
    }
}
