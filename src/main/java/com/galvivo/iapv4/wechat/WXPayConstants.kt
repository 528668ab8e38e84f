package com.galvivo.iapv4.wechat

object WXPayConstants {
    /** How a WeChat pay request's parameters are signed. */
    enum class SignType { MD5, HMACSHA256 }
}
