/*
 * Keeps a string-to-string map per file name and stores it as an AES-encrypted, Java-serialized
 * object under filesDir/hive. The constructor loads and decrypts the file once. get, set and
 * remove change only the in-memory map, so changes reach disk only through write, and delete
 * clears both the map and the file. Every public method is synchronized on the instance.
 */
package com.prilerex.hivecore

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class Property(private val fileName: String) {
    private val sId: String = "78340ad18524p61547"
    /**
     * The path comes from HiveCoreInitProvider.initContext, which must be assigned before a
     * Property is constructed.
     */
    private val parentFile = File(HiveCoreInitProvider.initContext.filesDir.path + "/hive")
    private val file: File = File(parentFile, fileName)
    private var map : MutableMap<String, String> = mutableMapOf()

    init {
        try {
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }
            if (!FileStorage.isExistFile(file)) {
                file.createNewFile()
                // A missing file is created empty and then reported through this exception. The
                // catch below logs it as a warning and leaves the map empty.
                throw FileNotFoundException("[$fileName] Property File not Found.")
            }
            val enc = FileStorage.read(file)
            if (enc != null) {
                // The key is the SHA-256 hex of the Android ID, or of sId when that ID is null,
                // cut to its first 32 characters, which gives 32 bytes for AES-256. It must match
                // the derivation in write so that init reads what write stored.
                val decKey = Crypto.sha256((Platform.getAndroidId() ?: sId).toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 32)?.toByteArray()
                val dec = Crypto.decrypt(Crypto.CryptoType.AES256, decKey, enc)
                if (dec != null) {
                    ObjectInputStream(ByteArrayInputStream(dec)).use {
                        // Only a map object is accepted, and its entries are cast without checks;
                        // any other object leaves the map empty.
                        when(val obj = it.readObject()) {
                            is MutableMap<*, *> -> {
                                @Suppress("UNCHECKED_CAST")
                                map = obj as MutableMap<String, String>

                                Logger.coreLog("[$fileName] Property init success : $map")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.coreLog("[$fileName] Property init failed. $e", type = Logger.LogType.Warning)
        }
    }

    @Synchronized
    fun get(key: String): String? {
        return map[key].apply {
            Logger.coreLog("[$fileName] Property.get : $key, $this", type = Logger.LogType.Debug)
        }
    }

    @Synchronized
    fun get(key: String, defValue: String): String {
        // Calls the synchronized single-argument get on the same instance, which the reentrant
        // monitor allows. defValue is used only when the key is absent.
        return (get(key) ?: defValue).apply {
            Logger.coreLog("[$fileName] Property.get(def) : $key, $this", type = Logger.LogType.Debug)
        }
    }

    @Synchronized
    operator fun set(key: String, value: String) {
        map[key] = value
        Logger.coreLog("[$fileName] Property.set : $key, $value", type = Logger.LogType.Debug)
    }

    @Synchronized
    fun remove(key: String) {
        map.remove(key)
        Logger.coreLog("[$fileName] Property.remove : $key", type = Logger.LogType.Error)
    }

    @Synchronized
    fun write(): Boolean {
        try {
            // Serializes the whole current map, encrypts it with the same key as init and
            // overwrites the file. Returns false if encryption gives null, the write fails or
            // anything throws.
            val encKey = Crypto.sha256((Platform.getAndroidId() ?: sId).toByteArray())?.let { StringUtil.toHexString(it) }?.substring(0, 32)?.toByteArray()
            var enc: ByteArray? = null
            ByteArrayOutputStream().run {
                ObjectOutputStream(this).use {
                    it.writeObject(map)
                }
                val objects = toByteArray()
                enc = Crypto.encrypt(Crypto.CryptoType.AES256, encKey, objects)
            }
            enc?.let {
                val writeOk = FileStorage.write(file, it)
                if (!writeOk) Logger.coreLog("[$fileName] Property.write = $writeOk", type = Logger.LogType.Error)
                return writeOk
            } ?: run {
                Logger.coreLog("[$fileName] Property.write failed.", type = Logger.LogType.Error)
                return false
            }
        } catch (e: Exception) {
            Logger.coreLog("[$fileName] Property.write Exception. $e", type = Logger.LogType.Error)
            return false
        }
    }

    @Synchronized
    fun delete(): Boolean {
        // The map is cleared even if deleting the file then fails.
        map.clear()
        return FileStorage.delete(file).apply {
            Logger.coreLog("[$fileName] Property.delete = $this", type = Logger.LogType.Error)
        }
    }

}
