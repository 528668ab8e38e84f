/*
 * Exposes a permission-screen API that logs each call, hands the listener to PermissionImpl and
 * logs the return, and defines the data that call yields. Results come back through
 * PermissionViewDataListener as a ResultAPI plus a nullable PermissionViewData. That data holds a
 * heading text plus two lists of PermissionViewUnitData, each unit tagged with a
 * PermissionCategory.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

object Permission {

    val TAG = Permission::class.java.simpleName

    /**
     * 권한요청을 위한 ViewData 조회
     */
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        // String.format with %s renders the listener through its toString, so the log shows the
        // listener object's identity.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        PermissionImpl.requestPermissionViewData(listener)

        // The return log is empty because nothing is returned; it is written once the delegate
        // call returns.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 권한 카테고리
     *
     * ------ 카테고리 정리 ------
     *
     * Camera : 카메라
     * Contacts : 연락처
     * Location : 위치
     * Microphone : 마이크
     * Phone : 전화
     * Photo : 사진
     * Push : 푸시
     * Storage : 저장공간
     * Common : 카테고리가 명시되지 않은 권한들
     * Other : 팝업차단 외 안내사항을 권한대신 사용
     *
     */
    enum class PermissionCategory(val id: Int) {
        Camera(1), Contacts(2),
        Location(3), Microphone(4),
        Phone(5), Photo(6),
        Push(7), Storage(8),
        /**
         * Ids 1 to 9 follow declaration order, but Other uses 99999, so code keyed on id must not
         * assume contiguous values.
         */
        Common(9), Other(99999)
    }

    /**
     * 권한 ViewData 단위
     */
    class PermissionViewUnitData(
        var title: String,
        var contents: String,
        var nativePermissionName: String,
        var permissionCategory: PermissionCategory
    )

    /**
     * 권한 Title, 권한 항목, 권한에 대신할 기타 항목 Custom
     */
    class PermissionViewData(
        var contents: String,
        var permissions: ArrayList<PermissionViewUnitData>,
        var commons: ArrayList<PermissionViewUnitData>
    ) {
        /**
         * Builds a multi-line dump: a header, then contents, then each unit from permissions
         * followed by commons. One Camera unit gives "\n==== PermissionViewData
         * ====\n\n<contents>\n\n<title>\n<contents>\n<name>\nCamera\n", with the category printed
         * by its enum name.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("\n")
            sb.append("==== PermissionViewData ====")
            sb.append("\n")
            sb.append("\n")
            sb.append(contents)
            sb.append("\n")
            for (d in permissions) {
                sb.append("\n")
                sb.append(d.title)
                sb.append("\n")
                sb.append(d.contents)
                sb.append("\n")
                sb.append(d.nativePermissionName)
                sb.append("\n")
                sb.append(d.permissionCategory)
                sb.append("\n")
            }
            // If both lists are empty, only the header and contents are printed.
            for (d in commons) {
                sb.append("\n")
                sb.append(d.title)
                sb.append("\n")
                sb.append(d.contents)
                sb.append("\n")
                sb.append(d.nativePermissionName)
                sb.append("\n")
                sb.append(d.permissionCategory)
                sb.append("\n")
            }

            return sb.toString()
        }
    }

    /**
     * 권한카테고리 ViewDataListener
     */
    interface PermissionViewDataListener {
        /**
         * A null data value must be handled by implementers, typically alongside a non-success
         * result.
         */
        fun onPermissionViewData(result: ResultAPI, data: PermissionViewData?)
    }
}
