package com.prilerex.hivecore

/**
 * The outcome of one core operation (a network exchange). Callers read the state both as a
 * property (`isSuccess`) and as a call (`isSuccess()`), so both forms exist.
 */
class Result(
    var code: Code = Code.Success,
    var message: String? = null
) {
    enum class Code {
        Success,
        Failed,
        InvalidParameters,
        Timeout,
        Unknown
    }

    val isSuccess: Boolean
        @JvmName("isSuccessValue") get() = code == Code.Success

    val isFailure: Boolean
        @JvmName("isFailureValue") get() = !isSuccess

    fun isSuccess(): Boolean = isSuccess

    fun isFailure(): Boolean = isFailure

    override fun toString(): String = "Result(code=$code, message=$message)"
}
