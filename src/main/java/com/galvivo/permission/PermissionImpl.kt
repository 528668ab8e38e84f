package com.galvivo.permission

import android.content.res.Resources
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.prilerex.hivecore.Configuration
import java.util.Locale

/**
 * The permission descriptions a game may show in its own UI instead of the SDK's permission page:
 * the manifest's permission groups (as CheckPermissionLayoutV2 collects them, without showing it)
 * with their titles and descriptions.
 */
object PermissionImpl {

    private const val TAG = "Permission"

    /**
     * Answers on the main thread. Once called, setup skips the SDK's own description page (the
     * game shows the descriptions), also in later runs.
     */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN, "true")
        Property.INSTANCE.writeProperties()
        Android.runOnMainThread(Runnable {
            try {
                val data = buildViewData(null)
                LoggerImpl.i(TAG, "[PermissionImpl] requestPermissionViewData: $data")
                listener.onPermissionViewData(ResultAPI(), data)
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "[PermissionImpl] requestPermissionViewData failed: $e")
                listener.onPermissionViewData(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, e.toString()), null)
            }
        })
    }

    /** The same data in [language] rather than the game's language. */
    fun getPermissionViewData(language: Configuration.HIVELanguage): Permission.PermissionViewData {
        val activity = HiveActivity.recentActivity
        val config = android.content.res.Configuration(activity.resources.configuration)
        config.setLocale(Locale.forLanguageTag(language.value))
        return buildViewData(activity.createConfigurationContext(config).resources)
    }

    fun hasCalledRequestPermissionViewData(): Boolean =
        Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN) == "true"

    // res null: the strings in the activity's own language.
    private fun buildViewData(res: Resources?): Permission.PermissionViewData {
        val activity = HiveActivity.recentActivity
        val layout = CheckPermissionLayoutV2(activity)
        val permissions = ArrayList<Permission.PermissionViewUnitData>()
        for (group in layout.permissionList) {
            val title = if (res == null) layout.getContentsStr(group, 0) else layout.getContentsStr(res, group, 0)
            val desc = if (res == null) layout.getContentsStr(group, 1) else layout.getContentsStr(res, group, 1)
            permissions.add(Permission.PermissionViewUnitData(title, desc, group, layout.getPermissionViewCategory(group)))
        }
        val commons = ArrayList<Permission.PermissionViewUnitData>()
        for (common in layout.commonList) {
            val title = if (res == null) layout.getCommonContentsStr(common, 0) else layout.getCommonContentsStr(res, common, 0)
            val desc = if (res == null) layout.getCommonContentsStr(common, 1) else layout.getCommonContentsStr(res, common, 1)
            commons.add(Permission.PermissionViewUnitData(title, desc, common, layout.getPermissionViewCategory(common)))
        }
        val contents = layout.getTitleStr(res ?: activity.resources)
        layout.release()
        return Permission.PermissionViewData(contents, permissions, commons)
    }
}
