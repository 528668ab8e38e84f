/*
 * Reads facts about the host app on each access: its package name, manifest label, version name
 * and version code. Each getter queries the package manager through the shared
 * HiveCoreInitProvider.initContext, which must be set before any getter runs. Three getters catch
 * exceptions, print the stack trace and return a fallback, while the label getter lets failures
 * propagate.
 */
package com.prilerex.hivecore

import android.content.Context
import android.content.pm.PackageManager

object Product {
    // 패키지 정보에서 패키지 이름 가져오기, Application Identifier
    val appIdentifier: String?
        get() {
            // Stays null when packageManager is null or getApplicationInfo throws, for example
            // when the package cannot be found.
            var ret: String? = null
            try {
                val context: Context = HiveCoreInitProvider.initContext
                val packageName = context.packageName

                context.packageManager?.let { packageManager ->
                    val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    ret = info.packageName
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ret
        }

    // AndroidManifest.xml 에서 application 입력된 label 값 가져오기, Application Label
    val applicationName: String
        get() {
            var ret: String? = null
            val context: Context = HiveCoreInitProvider.initContext
            // labelRes is 0 when the label is not a string resource, so "" is returned instead of
            // calling getString(0); nothing here is caught.
            val stringId = context.applicationInfo.labelRes
            ret = if (stringId == 0) "" else context.getString(stringId)
            return ret
        }

    // AndroidManifest.xml 에서 application 입력된 versionName 값 가져오기, Application Build Version
    val buildVersion: String?
        get() {
            var ret: String? = null
            try {
                val context: Context = HiveCoreInitProvider.initContext
                val packageName = context.packageName
                context.packageManager?.let { packageManager ->
                    val info = packageManager.getPackageInfo(packageName, 0)
                    // versionName can itself be null, so a null result does not always mean the
                    // lookup failed.
                    ret = info.versionName
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ret
        }

    // AndroidManifest.xml 에서 application 입력된 versionCode 값 가져오기, Application Version Code
    val appVersionCode: Int
        get() {
            // -1 is returned when the package manager is missing or getPackageInfo throws.
            var ret = -1
            try {
                val context: Context = HiveCoreInitProvider.initContext
                val packageName = context.packageName
                context.packageManager?.let { packageManager ->
                    val info = packageManager.getPackageInfo(packageName, 0)
                    ret = info.versionCode
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ret
        }


}
