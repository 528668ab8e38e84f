/*
 * Compile-time constants, inlined by Kotlin wherever they are used.
 */
package com.galvivo

object Const {
    const val HIVE_SDK_VERSION = "4.14.5"
    const val TAG = "HIVE"
}
