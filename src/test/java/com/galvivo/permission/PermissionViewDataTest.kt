/*
 * Sets the package's requested permissions through Robolectric's package manager before starting
 * the SDK, then asks Permission.requestPermissionViewData and checks the answer. Camera and
 * contacts are expected as permission groups with their titles, and the one commons entry is
 * expected in the Common category. The test also expects the call to be recorded by
 * PermissionImpl.
 */
package com.galvivo.permission

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Permission.requestPermissionViewData: the manifest's permission groups with their texts. */
@RunWith(RobolectricTestRunner::class)
class PermissionViewDataTest {

    @Test
    fun describesTheManifestGroups() {
        val app = RuntimeEnvironment.getApplication()
        HiveCoreInitProvider.initContext = app
        // The requested permissions are replaced before HiveActivity.onCreate, so the SDK starts
        // with this list of three.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET)
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get(), null)

        var answer: Pair<ResultAPI, Permission.PermissionViewData?>? = null
        Permission.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
                answer = result to data
            }
        })
        // Running the main looper's pending tasks lets the listener be called before answer!!
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()

        val (result, data) = answer!!
        assertTrue(result.isSuccess)
        assertEquals(setOf(Permission.PermissionCategory.Camera, Permission.PermissionCategory.Contacts),
            data!!.permissions.map { it.permissionCategory }.toSet())
        // The camera group's title is expected to be the plain text "Camera".
        assertEquals("Camera", data.permissions.first { it.permissionCategory == Permission.PermissionCategory.Camera }.title)
        assertEquals(listOf(Permission.PermissionCategory.Common), data.commons.map { it.permissionCategory })
        // setup now skips the SDK's own description page
        assertTrue(PermissionImpl.hasCalledRequestPermissionViewData())
    }
}
