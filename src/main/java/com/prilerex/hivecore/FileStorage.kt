package com.prilerex.hivecore

import java.io.File

/** Whole-file reads and writes that report failure by their return value, never by throwing. */
object FileStorage {

    fun isExistFile(file: File): Boolean = file.isFile

    fun read(file: File): ByteArray? = try {
        file.readBytes()
    } catch (e: Exception) {
        Logger.coreLog("[FileStorage] read ${file.path} Exception : $e", Logger.LogType.Warning)
        null
    }

    /** Replaces the file's content; the parent folder is made when missing. */
    fun write(file: File, data: ByteArray): Boolean = try {
        file.parentFile?.mkdirs()
        file.writeBytes(data)
        true
    } catch (e: Exception) {
        Logger.coreLog("[FileStorage] write ${file.path} Exception : $e", Logger.LogType.Warning)
        false
    }

    /** True when the file is gone afterwards, also when it never existed. */
    fun delete(file: File): Boolean = try {
        !file.exists() || file.delete()
    } catch (e: Exception) {
        Logger.coreLog("[FileStorage] delete ${file.path} Exception : $e", Logger.LogType.Warning)
        false
    }
}
