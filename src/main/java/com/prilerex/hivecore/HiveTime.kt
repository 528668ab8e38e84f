package com.prilerex.hivecore

import android.os.SystemClock
import java.sql.Timestamp
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 서버에서 받은 기준 시간과 그 시간을 받은 시점 이후의 경과 시간을 이용하여
 * 서버 시간 기준의 현재 시간을 제공합니다.
 * 기준 시간이 설정되지 않았다면 GMT 기준의 디바이스 시간을 제공합니다.
 */
object HiveTime {

    /**
     * Stays null until setBaseTime runs. While null, the device clock is used instead.
     */
    private var userTimestamp: Timestamp? = null

    /**
     * 0 means "not set". This value comes from elapsedRealtime, which counts from boot including
     * sleep and ignores wall-clock changes.
     */
    private var baseTimeInterval: Long = 0

    /**
     * 기준 시간이 설정되었는지 검사
     */
    val isSetBaseTime: Boolean
        get() = baseTimeInterval != 0L


    /**
     * 기준 시간을 받은 시점부터 "SystemClock.elapsedRealtime()" 기준으로 경과한 시간.
     * @return long : 기준 시간 설정 이후의 interval 값.
     */
    private val elapsedTimeFromOriginNetworkTime: Long
        get() {
            // This check runs only when assertions are enabled. Otherwise an unset base simply
            // yields elapsedRealtime itself.
            assert(baseTimeInterval != 0L)
            return SystemClock.elapsedRealtime() - baseTimeInterval
        }

    /**
     * 서버에서 받은 시간으로 기준 시간을 초기화한다.
     * 이후 getHiveTime 메소드로 서버 시간 기준의 현재 시간을 받을 수 있다.
     * @param timestamp 서버에서 응답온 시간
     */
    fun setBaseTime(timestamp: Timestamp) {
        // Capture the boot-relative instant together with the timestamp so that later offsets
        // measure from this call.
        baseTimeInterval = SystemClock.elapsedRealtime()
        userTimestamp = timestamp
    }

    /**
     * 서버 시간 기준의 현재 시간을 전달한다.
     * @return Date : 서버 시간 기준의 현재 시간.
     */
    val hiveTime: Date
        get() = Date(hiveCurrentTimestampTime)

    /**
     * 서버에서 받은 시간값과 SystemClock.elapsedRealtime()에서 얻은 interval값을
     * 기준으로 현재 시간을 서버 기준으로 계산한다.
     * 기준 시간이 없다면 GMT 기준의 디바이스 시간을 사용한다.
     */
    private val hiveCurrentTimestampTime: Long
        get() {
            return if (userTimestamp != null) {
                // Example: server time 1,000,000 ms set at elapsed 5,000; at elapsed 8,000 this
                // returns 1,003,000.
                userTimestamp!!.time + elapsedTimeFromOriginNetworkTime
            } else {
                // timeInMillis is epoch milliseconds whatever the zone, so GMT does not shift the
                // value.
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
                calendar.timeInMillis
            }
        }

    val hiveTimeTimestamp: Timestamp
        get() = Timestamp(hiveCurrentTimestampTime)
}
