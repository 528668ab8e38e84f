package com.prilerex.hivecore

import android.util.Base64

object StringUtil {

    /** Lowercase hex, two characters a byte: {0x0f, 0xa0} gives "0fa0". */
    fun toHexString(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        bytes.forEach { sb.append(String.format("%02x", it)) }
        return sb.toString()
    }

    fun isEmptyString(str: String?): Boolean = str.isNullOrEmpty()

    /** [flag] is an android.util.Base64 flag; null when encoding fails. */
    fun toBase64Encode(data: ByteArray, flag: Int): ByteArray? = try {
        Base64.encode(data, flag)
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] toBase64Encode Exception : $e", Logger.LogType.Warning)
        null
    }

    /** Null when [data] is not Base64. */
    fun toBase64Decode(data: ByteArray, flag: Int = Base64.DEFAULT): ByteArray? = try {
        Base64.decode(data, flag)
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] toBase64Decode Exception : $e", Logger.LogType.Warning)
        null
    }
}
