package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.CheckPermissionLayoutV2

/**
 * The permission step of setup (started by CheckPermission with CHECK_PERMISSION_ACTION): shows
 * what the game's permissions are for (unless started with useUI=false), asks the OS for the ones
 * not granted, then marks the check done and lets setup go on through CheckPermission's listener.
 * Whatever the user answers, setup goes on: the permissions are asked, not required.
 */
class UserAgreeDialog : Activity() {

    private var layout: CheckPermissionLayoutV2? = null
    private var isFinished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val useUI = intent?.getBooleanExtra("useUI", true) ?: true
        LoggerImpl.d(Auth.TAG, "[UserAgreeDialog] onCreate useUI: $useUI")

        if (useUI && CheckPermission.getDeniedPermissionList(this).isNotEmpty()) {
            layout = CheckPermissionLayoutV2(this, object : CheckPermissionLayoutV2.OnFinishedListener {
                override fun onFinished() {
                    requestOsPermissions()
                }
            })
        } else {
            requestOsPermissions()
        }
    }

    private fun requestOsPermissions() {
        val denied = CheckPermission.getDeniedPermissionList(this)
        if (denied.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onCheckFinished()
            return
        }
        CheckPermission.osPermissionRequestedWhileSetup()
        requestPermissions(denied, CheckPermission.CHECK_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CheckPermission.CHECK_PERMISSION_REQUEST_CODE) return
        // A refusal is told once, in the words of the permission case, and setup goes on.
        if (CheckPermission.getDeniedPermissionList(this).isNotEmpty()) {
            CheckPermission.getToastMsg(this)?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        }
        onCheckFinished()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Back from the app's settings page: whatever was changed there, the check is done.
        if (requestCode == CheckPermission.SETTING_ACTION_REQUEST_CODE) onCheckFinished()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        layout?.onBackKeyDown() ?: onCheckFinished()
    }

    override fun onDestroy() {
        layout?.release()
        super.onDestroy()
        // Closed by the system before an answer: setup must not wait for ever.
        if (!isFinished) onCheckFinished()
    }

    private fun onCheckFinished() {
        if (isFinished) return
        isFinished = true
        CheckPermission.checked()
        if (!isFinishing) finish()
        CheckPermission.getListener()?.onAuthCheckPermissionListener()
    }
}
