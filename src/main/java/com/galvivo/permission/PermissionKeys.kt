package com.galvivo.permission

/** Keys of the permission values kept in the property file (base.Property). */
object PermissionKeys {
    /** Set once setup has shown the OS permission dialog. */
    const val OS_PERMISSION_REQUESTED_WHILE_SETUP: String = "permission.os_permission_requested_while_setup"
}
