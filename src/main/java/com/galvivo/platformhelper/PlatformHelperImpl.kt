/*
 * Opens the OS share chooser or a runtime-permission request from the most recent activity, and
 * keeps the caller's listener in a field. The answer comes when the activity forwards its results
 * to onActivityResult or onRequestPermissionsResult, which ignore results whose request code is
 * not their own. Only one pending listener of each kind is held, so a second call before the
 * answer replaces the first and the earlier caller never hears back. For permissions, the
 * already-granted and asked-for lists are stored beside the listener so that the answer can cover
 * the whole request.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

/**
 * Share sheet and runtime permissions for the game. The answers come back through HiveSdkLifecycle
 * (onActivityResult / onRequestPermissionsResult of the game's Activity).
 */
object PlatformHelperImpl {

    private const val TAG = "PlatformHelper"
    /**
     * These request codes tell these results apart from the others the activity receives. A game
     * code equal to one of them would be taken for a share or permission answer.
     */
    private const val REQUEST_SHARE = 0x4853
    private const val REQUEST_PERMISSIONS = 0x4850

    /**
     * This is set just before the chooser starts, and cleared when the answer arrives or when
     * starting fails.
     */
    private var shareListener: PlatformHelper.PlatformHelperListener? = null
    private var permissionsListener: PlatformHelper.RequestUserPermissionsListener? = null
    // The requested permissions that were granted before asking: part of the answer too.
    private var alreadyGranted: List<String> = emptyList()
    // The requested permissions the OS was asked for.
    private var requestedMissing: List<String> = emptyList()

    /**
     * onShare(false) when no app can take the share; otherwise true when the target app reports
     * RESULT_OK, null when it reports nothing (most share targets never do).
     */
    fun share(platformShare: PlatformShare, listener: PlatformHelper.PlatformHelperListener) {
        val activity = HiveActivity.recentActivity
        val intent = Intent(Intent.ACTION_SEND)
        // FACEBOOK sends the invite URL as text and the preview image URL as EXTRA_TITLE. MEDIA
        // switches to ACTION_SEND_MULTIPLE for two or more URIs and attaches no stream for none.
        // TEXT sends only the joined text.
        when (platformShare.type) {
            PlatformShare.ShareType.FACEBOOK -> {
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, platformShare.appInviteUrl ?: "")
                platformShare.appInvitePreviewImageUrl?.let { intent.putExtra(Intent.EXTRA_TITLE, it) }
            }
            PlatformShare.ShareType.MEDIA -> {
                val media = platformShare.media ?: arrayListOf()
                if (media.size > 1) {
                    intent.action = Intent.ACTION_SEND_MULTIPLE
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, media)
                } else if (media.size == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, media[0])
                }
                // The wildcard type fits any attached stream, and the read grant lets the chosen
                // app open the attached URIs.
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_TEXT, joinText(platformShare))
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            PlatformShare.ShareType.TEXT -> {
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, joinText(platformShare))
            }
        }
        // The listener is stored on the UI thread right before starting. If startActivityForResult
        // throws, the listener is reset to null and the caller gets false at once.
        activity.runOnUiThread {
            try {
                shareListener = listener
                activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_SHARE)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[PlatformHelper] share failed: $e")
                shareListener = null
                listener.onShare(false)
            }
        }
    }

    /**
     * Null or empty parts are dropped. Text "Hi" with url "x" gives "Hi\nx", and with both missing
     * the result is "".
     */
    private fun joinText(share: PlatformShare): String =
        listOfNotNull(share.text, share.url).filter { it.isNotEmpty() }.joinToString("\n")

    /** Asks the OS for those of [requests] not granted yet; answers with both lists. */
    fun requestUserPermissions(requests: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        val activity = HiveActivity.recentActivity
        // Each request is checked against this process's pid and uid.
        val missing = requests.filter { activity.checkPermission(it, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED }
        // Below API 23 there is no runtime request, so the answer comes at once. For example, with
        // requests [A, B] and only A granted, the listener gets granted [A] and denied [B].
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.onRequestUserPermissions(ResultAPI(), requests.filter { it !in missing }, missing)
            return
        }
        permissionsListener = listener
        // These lists are stored for onRequestPermissionsResult, which puts them into its answer.
        alreadyGranted = requests.filter { it !in missing }
        requestedMissing = missing
        activity.runOnUiThread {
            activity.requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_SHARE) return
        // The listener is cleared before it is called, so a repeated result with the same code
        // answers nobody.
        val listener = shareListener ?: return
        shareListener = null
        // RESULT_OK gives true and any other code gives null. False comes only from a failed start
        // in share.
        listener.onShare(if (resultCode == Activity.RESULT_OK) true else null)
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_PERMISSIONS) return
        val listener = permissionsListener ?: return
        permissionsListener = null
        val granted = ArrayList(alreadyGranted)
        val denied = ArrayList<String>()
        // Grant results are matched to permissions by index. A missing result counts as denied.
        permissions.forEachIndexed { i, p ->
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted.add(p) else denied.add(p)
        }
        // Asked-for permissions the OS left out of its answer are added as denied. For example, if
        // [C, D] was asked and the OS returned empty arrays, denied becomes [C, D].
        denied.addAll(requestedMissing.filter { it !in granted && it !in denied })
        listener.onRequestUserPermissions(ResultAPI(), granted, denied)
    }
}
