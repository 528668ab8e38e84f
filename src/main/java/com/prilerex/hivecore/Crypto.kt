package com.prilerex.hivecore

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Symmetric encryption of the SDK's own stored files and the hashes the SDK uses. Every failure
 * gives null instead of throwing.
 */
object Crypto {

    /** The key size in bytes of each cipher. */
    enum class CryptoType(val keySize: Int) {
        AES128(16),
        AES256(32)
    }

    /** [value] is the java.security.MessageDigest algorithm name. */
    enum class HashType(val value: String) {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256"),
        SHA512("SHA-512")
    }

    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_SIZE = 16

    /**
     * AES-CBC with a random IV written in front of the cipher text. A key longer than the type's
     * size is cut, a shorter one padded with zeros, so both ends derive the same key bytes.
     */
    fun encrypt(type: CryptoType, key: ByteArray?, data: ByteArray): ByteArray? = try {
        key?.let {
            val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(it.copyOf(type.keySize), "AES"), IvParameterSpec(iv))
            iv + cipher.doFinal(data)
        }
    } catch (e: Exception) {
        Logger.coreLog("[Crypto] encrypt Exception : $e", Logger.LogType.Warning)
        null
    }

    /** Reverses [encrypt]; null for a wrong key or a damaged or too short input. */
    fun decrypt(type: CryptoType, key: ByteArray?, data: ByteArray?): ByteArray? = try {
        if (key == null || data == null || data.size <= IV_SIZE) {
            null
        } else {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.copyOf(type.keySize), "AES"), IvParameterSpec(data, 0, IV_SIZE))
            cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
        }
    } catch (e: Exception) {
        Logger.coreLog("[Crypto] decrypt Exception : $e", Logger.LogType.Warning)
        null
    }

    fun sha256(data: ByteArray): ByteArray? = createHash(HashType.SHA256.value, data)

    fun sha1(data: ByteArray): ByteArray? = createHash(HashType.SHA1.value, data)

    /** [algorithm] is a MessageDigest name such as [HashType.value]. */
    fun createHash(algorithm: String, data: ByteArray): ByteArray? = try {
        MessageDigest.getInstance(algorithm).digest(data)
    } catch (e: Exception) {
        Logger.coreLog("[Crypto] createHash($algorithm) Exception : $e", Logger.LogType.Warning)
        null
    }
}
