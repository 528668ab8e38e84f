/*
 * Keeps one shared list of runtime permissions: READ_PHONE_STATE always, and
 * WRITE_EXTERNAL_STORAGE once storage requests are enabled. It reports which of them are denied
 * and opens UserAgreeDialog with CHECK_PERMISSION_ACTION to ask for them. It also stores two
 * "true" flags in Property. The checks depend on list order: index 0 is phone state and index 1 is
 * storage. getCheckPermissionCase turns the denial pattern into a case number, which getToastMsg
 * maps to a message. Call setEnableRequestStoragePermission before any check for storage to be
 * included.
 */
package com.galvivo.permission

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import com.galvivo.Auth
import com.galvivo.analytics.logger.LoggerImpl.d
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.base.Property
import com.galvivo.base.Resource

/**
 * checkSelfPermission on Context and Activity exists only from API 23.
 */
@TargetApi(Build.VERSION_CODES.M)
object CheckPermission {
    /**
     * The action and the request codes can be read from anywhere but can be changed only inside
     * this object.
     */
    var CHECK_PERMISSION_ACTION = "com.galvivo.auth.CHECK_PERMISSION"
        private set
    var CHECK_PERMISSION_REQUEST_CODE = 29512
        private set
    var SETTING_ACTION_REQUEST_CODE = 31112
        private set

    /**
     * Holds a single listener; each call to setListener replaces the previous one.
     */
    internal var listener: OnAuthCheckPermissionListener? = null
    private val PERMISSIONS = ArrayList<String>()
    /**
     * Keeps the storage permission from being added to the list a second time.
     */
    private var isEnableRequestStoragePermission = false

    /**
     * Runs once, on first use of the object, so READ_PHONE_STATE is always at index 0.
     */
    init {
        d(Auth.TAG, "[AuthCheckPermission] create")
        PERMISSIONS.add(Manifest.permission.READ_PHONE_STATE)
    }

    /**
     * Storage 권한을 요청 목록에 한 번만 추가한다.
     */
    fun setEnableRequestStoragePermission() {
        d(Auth.TAG, "[AuthCheckPermission] setEnableRequestStoragePermission")
        if (!isEnableRequestStoragePermission) {
            PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            d(
                Auth.TAG,
                "[AuthCheckPermission] storage and Permission List : " + PERMISSIONS.toString()
            )
        }
        isEnableRequestStoragePermission = true
    }

    fun setListener(listener: OnAuthCheckPermissionListener) {
        d(Auth.TAG, "[AuthCheckPermission] setParam")
        this.listener = listener
    }

    fun getListener(): OnAuthCheckPermissionListener? {
        return listener
    }

    /**
     * Returns the denied permissions in list order, or an empty array when all of them are
     * granted.
     */
    fun getDeniedPermissionList(context: Context): Array<String> {
        d(Auth.TAG, "[AuthCheckPermission] checkPermission")
        val permissionList = ArrayList<String>()
        for (permission in PERMISSIONS) {
            val checkPermission = context.checkSelfPermission(permission)
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                d(Auth.TAG, "[AuthCheckPermission] $permission permission denied.")
                permissionList.add(permission)
            } else {
                d(Auth.TAG, "[AuthCheckPermission] $permission permission granted.")
            }
        }
        return permissionList.toTypedArray<String>()
    }

    fun requestPermission(context: Context) {
        d(Auth.TAG, "[AuthCheckPermission] requestPermission.")
        // Posting to the main looper starts the dialog on the main thread, even when this is
        // called from another thread.
        val handler = Handler(context.mainLooper)
        handler.post {
            val intent = Intent(context, UserAgreeDialog::class.java)
            intent.action = CHECK_PERMISSION_ACTION
            context.startActivity(intent)
        }
    }

    fun requestPermissionWithoutPermissionDescription(context: Context) {
        d(Auth.TAG, "[AuthCheckPermission] requestPermissionWithoutPermissionDescription.")
        val handler = Handler(context.mainLooper)
        handler.post {
            val intent = Intent(context, UserAgreeDialog::class.java)
            intent.action = CHECK_PERMISSION_ACTION
            // Differs from requestPermission only by this useUI=false extra read by the dialog.
            intent.putExtra("useUI", false)
            context.startActivity(intent)
        }
    }

    fun isChecked(): Boolean {
        val value = Property.INSTANCE.getValue(AuthKeys.IS_CHECKED_PERMISSION)
        // TextUtils.equals treats a null value as not equal, so a missing flag reads as false.
        val result = TextUtils.equals("true", value)
        d(Auth.TAG, "[AuthCheckPermission] isChecked: $result")
        return result
    }

    fun checked() {
        d(Auth.TAG, "[AuthCheckPermission] checked")
        Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
        // Writing the properties makes the flag persist beyond the in-memory Property.
        Property.INSTANCE.writeProperties()
    }

    fun isOSpermissionRequestedWhileSetup(): Boolean {
        val value = Property.INSTANCE.getValue(PermissionKeys.OS_PERMISSION_REQUESTED_WHILE_SETUP)
        val result = TextUtils.equals("true", value)
        d(Auth.TAG, "[AuthCheckPermission] is os permission requested while setup?: $result")
        return result
    }

    fun osPermissionRequestedWhileSetup() {
        d(Auth.TAG, "[AuthCheckPermission] os permission is requsted while setup")
        Property.INSTANCE.setValue(PermissionKeys.OS_PERMISSION_REQUESTED_WHILE_SETUP, "true")
        Property.INSTANCE.writeProperties()
    }

    @SuppressLint("InlinedApi")
    fun getCheckPermissionCase(activity: Activity): Int {
        for (PERMISSION in PERMISSIONS) {
            d(Auth.TAG, "[AuthCheckPermission] getCheckPermissionCase PERMISSIONS: $PERMISSION")
        }
        // checkTemp goes down by one for each denied permission; permissionCase keeps the index of
        // the last denied permission.
        var checkTemp = 0
        var permissionCase = 0
        val size = PERMISSIONS.size
        for (i in 0 until size) {
            val checkPermission = activity.checkSelfPermission(PERMISSIONS[i])
            if (checkPermission == PackageManager.PERMISSION_GRANTED) {
                checkTemp += 0
            } else {
                checkTemp -= 1
                permissionCase = i
            }
        }
        // Example with both permissions listed: only phone denied gives -1 at index 0, so case 3.
        // Only storage denied gives -1 at index 1, so case 5. Both denied gives -2, so case 1.
        // None denied gives 0. With only phone state listed, a denial gives case 3.
        permissionCase = when (checkTemp) {
            -1 -> if (permissionCase == 0) {
                3
            } else if (permissionCase == 1) {
                5
            } else {
                1
            }
            0 -> 0
            else -> 1
        }
        d(Auth.TAG, "[AuthCheckPermission] selectCheckPermissionCase : $permissionCase")
        return permissionCase
    }

    fun getToastMsg(activity: Activity): String? {
        // Checks the permissions again on every call: case 0 or 1 gives request1, case 3 gives
        // request4, case 5 gives request7.
        val toastMsg: String? = when (getCheckPermissionCase(activity = activity)) {
            0, 1, 2 -> Resource.getString(
                "hive_permission_request1"
            )
            3, 4 -> Resource.getString(
                "hive_permission_request4"
            )
            5, 6 -> Resource.getString(
                "hive_permission_request7"
            )
            else -> Resource.getString("hive_permission_request1")
        }
        d(Auth.TAG, "[AuthCheckPermission] getToastMsg : $toastMsg")
        return toastMsg
    }

    fun getFlipperText(context: Context): Array<String> {
        d(Auth.TAG, "[AuthCheckPermission] getFlipperText")
        val flipperText = arrayOf("", "", "")
        val hivePermissionRequest13 = Resource.getString("hive_permission_request13")
        val hivePermissionRequest14 = Resource.getString("hive_permission_request14")
        val hivePermissionRequest15 = Resource.getString("hive_permission_request15")
        val hivePermissionRequest16 = Resource.getString("hive_permission_request16")
        val hivePermissionRequest17 = Resource.getString("hive_permission_request17")
        // Pages 0 and 1 each join two lines and the shared request17 footer, separated by a blank
        // line.
        flipperText[0] = hivePermissionRequest13 + "\n" + hivePermissionRequest14 + "\n\n" + hivePermissionRequest17
        flipperText[1] = hivePermissionRequest15 + "\n" + hivePermissionRequest16 + "\n\n" + hivePermissionRequest17
        var hivePermissionSkip = Resource.getString("hive_permission_skip")
        // Falls back to "SKIP" for the third page when the resource lookup returns null.
        if (hivePermissionSkip == null) {
            hivePermissionSkip = "SKIP"
        }
        flipperText[2] = hivePermissionSkip
        return flipperText
    }

    /**
     * Callback type stored by setListener and read by getListener.
     */
    interface OnAuthCheckPermissionListener {
        fun onAuthCheckPermissionListener()
    }

    interface RequestHivePermissionListener {
        fun onCompleteCheckPermission(state: Int)
    }

}
