package com.galvivo.iapv4.wechat

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The parts of a WeChat pay request the app makes itself: nonce, timestamp and signature. */
object WXPayUtil {
    private const val SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()

    /** 32 random letters and digits. */
    fun generateNonceStr(): String {
        val chars = CharArray(32) { SYMBOLS[random.nextInt(SYMBOLS.length)] }
        return String(chars)
    }

    /** Now, in seconds. */
    fun getCurrentTimestamp(): Long = System.currentTimeMillis() / 1000

    /**
     * Signs the parameters as WeChat pay expects: the non-empty ones sorted by name as
     * "k=v&...&key=<key>", hashed by [signType], in upper-case hex. A "sign" entry is left out.
     */
    fun generateSignature(data: Map<String, String>, key: String, signType: WXPayConstants.SignType): String {
        val text = StringBuilder()
        for (k in data.keys.sorted()) {
            val v = data[k]
            if (k == "sign" || v.isNullOrBlank()) continue
            text.append(k).append('=').append(v.trim()).append('&')
        }
        text.append("key=").append(key)
        val bytes = text.toString().toByteArray(Charsets.UTF_8)
        val digest = when (signType) {
            WXPayConstants.SignType.MD5 -> MessageDigest.getInstance("MD5").digest(bytes)
            WXPayConstants.SignType.HMACSHA256 -> Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                doFinal(bytes)
            }
        }
        return digest.joinToString("") { "%02X".format(it) }
    }
}
