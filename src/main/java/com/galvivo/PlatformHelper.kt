/*
 * Wraps PlatformHelperImpl so that sharing and runtime permission requests are logged on entry and
 * return. Outcomes are delivered only through the listener interfaces declared here. Share reports
 * a nullable success flag, and permission requests report the granted and denied permission names
 * separately.
 */
package com.galvivo

import android.annotation.TargetApi
import android.os.Build
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare

object PlatformHelper {

    val TAG = PlatformHelper::class.java.simpleName

    /*
    platformShare : facebook일 경우 appInviteUrl, appInvitePreviewImageUrl 만 사용
       */
    fun share(platformShare: PlatformShare, listener: PlatformHelperListener) {
        // Unlike the other entry points, no arguments are written to the call log here.
        LoggerImpl.apiCalledLog(TAG, "")

        PlatformHelperImpl.share(platformShare, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 유저 권한 요청
     *
     * [Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
     * , Manifest.permission.CAMERA]
     *
     * @param requests 권한 요청리스트
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun requestUserPermissions(requests: List<String>, listener: RequestUserPermissionsListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        // @TargetApi(M) only silences lint; this wrapper adds no runtime API-level check before
        // delegating.
        PlatformHelperImpl.requestUserPermissions(requests, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface PlatformHelperListener {
        /**
         * The flag is a nullable Boolean, so listeners must handle null as well as true and false.
         */
        fun onShare(isSuccess: Boolean?)
    }

    interface RequestUserPermissionsListener {
        /**
         * The requested names are split into granted and denied lists, and both arrive alongside
         * the ResultAPI.
         */
        fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>)
    }
}
