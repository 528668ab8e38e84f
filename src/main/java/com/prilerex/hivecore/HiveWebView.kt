package com.prilerex.hivecore

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import org.json.JSONObject

open class HiveWebView : WebView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun postUrl(url: String?, postData: ByteArray?) {
        // Logs the whole POST body, decoded with the default charset.
        Logger.coreLog("[HiveWebView - POST] url=${url}\ndata=${postData?.let { String(it) }}")
        super.postUrl(url, postData)
    }

    open fun loadUrlCI(url: String) {
        postUrlCI(url, null)
    }

    /**
     * POST 방식의 URL 접속을 위해서 사용되며, postData를 통해서 POST로 전달할 데이터를 전달
     * CI 글로벌 파라미터를 추가한 후에 POST 방식으로 전송
     */
    open fun postUrlCI(url: String, postData: ByteArray?) {

        // A null postData still gets a JSON body holding the CI parameters, so loadUrlCI normally
        // sends a POST.
        val dataBuffer =
            try {
                if(postData == null) {
                    JSONObject().apply {
                        putCI(this)
                    }.toString().toByteArray()
                } else {
                    // A body that is not valid JSON throws here, and is then sent unchanged
                    // without CI parameters.
                    JSONObject(String(postData)).apply {
                        putCI(this)
                    }.toString().toByteArray()
                }
            } catch (e: Exception) {
                if(Logger.coreLogEnable) {
                    e.printStackTrace()
                }
                // 변환에 실패하면 원래 데이터를 그대로 사용
                postData
            }

        // POST 전송 본문이 있다면 POST 방식으로 전송
        if (dataBuffer != null) {
            postUrl(url, dataBuffer)
        }

        // Body 가 없다면 GET 방식으로 전송
        else {
            // This branch is reached only when postData was null and building the CI body failed.
            Logger.coreLog("[HiveWebView - GET] ${url}")
            loadUrl(url)
        }
    }

}
