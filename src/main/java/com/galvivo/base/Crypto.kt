/*
 * Provides AES-128 encryption with a key derived from a hashed secret, plus RSA public-key
 * encryption. The AES String overloads turn their inputs into bytes and delegate down to the
 * ByteArray versions. Those versions hash the key, encrypt through hivecore Crypto and
 * Base64-encode the output, or Base64-decode and then decrypt. Any exception is printed and
 * becomes null, which the String overloads turn into "". RSA parses PEM text into an X.509 public
 * key and returns single-line Base64.
 */
package com.galvivo.base

import android.util.Base64

import com.prilerex.hivecore.StringUtil

import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object Crypto {

    fun encryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, plainText: String): String {
        // Base64.CRLF is the flag used for encoding here, and decryptAES decodes with the same
        // flag.
        return encryptAES(cryptoHashType, cryptoKey, plainText.toByteArray(), Base64.CRLF)?.let {
            String(it)
        } ?: ""
    }

    fun encryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, plainText: ByteArray, base64Flag: Int): ByteArray? {
        return encryptAES(cryptoHashType, cryptoKey.toByteArray(), plainText, base64Flag)
    }

    fun encryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: ByteArray, plainText: ByteArray, base64Flag: Int): ByteArray? = try {
        val hash = createHash(cryptoHashType, cryptoKey)
        // The hex digest is cut to its first 16 characters, whose ASCII bytes form the 16-byte
        // AES128 key. If createHash returned "", substring throws, and the catch below returns
        // null.
        val key = hash.substring(0, 16).toByteArray()
        com.prilerex.hivecore.Crypto.encrypt(com.prilerex.hivecore.Crypto.CryptoType.AES128, key, plainText)?.let {
            StringUtil.toBase64Encode(it, base64Flag)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun decryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, cipherText: String): String {
        // cipherText must be the Base64 text produced by encryptAES, not raw cipher bytes.
        return decryptAES(cryptoHashType, cryptoKey, cipherText.toByteArray())?.let {
            String(it)
        } ?: ""
    }

    fun decryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: String, cipherText: ByteArray): ByteArray? {
        return decryptAES(cryptoHashType, cryptoKey.toByteArray(), cipherText)
    }

    fun decryptAES(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, cryptoKey: ByteArray, cipherText: ByteArray): ByteArray? = try {
        val hash = createHash(cryptoHashType, cryptoKey)
        val key = hash.substring(0, 16).toByteArray()
        // Decoding reverses the Base64 step in encryptAES, so the key derivation must match the
        // encrypting side.
        com.prilerex.hivecore.Crypto.decrypt(com.prilerex.hivecore.Crypto.CryptoType.AES128, key, StringUtil.toBase64Decode(cipherText, Base64.CRLF))
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun createHash(cryptoHashType: com.prilerex.hivecore.Crypto.HashType, data: ByteArray): String {
        // The hash type is passed by its value. A null digest yields "", which makes the callers'
        // substring(0, 16) fail.
        return com.prilerex.hivecore.Crypto.createHash(cryptoHashType.value, data)?.let {
            StringUtil.toHexString(it)
        } ?: ""
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun encryptRSA(data: String, key: String): String {
        val publicKey = key.toRsaPublicKey()
        // PKCS#1 v1.5 padding limits the input to the key size minus 11 bytes. For example, a
        // 2048-bit key takes at most 256 - 11 = 245 bytes, and doFinal throws for longer data.
        val cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val encrypted = cipher.doFinal(data.toByteArray())
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun String.toRsaPublicKey(): PublicKey {
        // The stripped text is Base64-decoded and read as a DER SubjectPublicKeyInfo through
        // X509EncodedKeySpec.
        val decodedBytes = Base64.decode(getOnlyKey(this), Base64.DEFAULT)
        return KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decodedBytes))
    }

    /**
     * Only the PEM markers and "\n" are removed, so a multi-line PEM block becomes one Base64
     * string.
     */
    fun getOnlyKey(key: String) =
        key.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\n", "").trim()
}
