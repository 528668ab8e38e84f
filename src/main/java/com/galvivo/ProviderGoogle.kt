package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderGoogle

object ProviderGoogle {

    /**
     * Tag for the called/return log pair that every method here writes around its delegate call.
     */
    val TAG = ProviderGoogle::class.java.simpleName

    /**
     * 해당 업적 업데이트 혹은 업적 리빌
     * @param achievementId 업적번호
     */
    fun achievementsReveal(achievementId: String) {

        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")

        // Without a listener no outcome reaches the caller; use the overload below to receive a
        // ResultAPI.
        AuthV4ProviderGoogle.achievementsReveal(achievementId)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 해당 업적 업데이트 혹은 업적 리빌
     * @param achievementId 업적번호
     * @param listener 콜백리스너
     */
    fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener) {

        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")

        // This wrapper does not wait for the listener; the return log follows the delegate call
        // directly.
        AuthV4ProviderGoogle.achievementsReveal(achievementId, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 해당 업적 업데이트 혹은 업적 unlock
     * @param achievementId 업적번호
     */
    fun achievementsUnlock(achievementId: String) {

        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")

        // As with reveal, this overload gives the caller no result.
        AuthV4ProviderGoogle.achievementsUnlock(achievementId)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 해당 업적 업데이트 혹은 업적 unlock
     * @param achievementId 업적번호
     * @param listener 콜백리스너
     */
    fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener) {

        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")

        AuthV4ProviderGoogle.achievementsUnlock(achievementId, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 해당 업적의 인크리먼트를 증가
     * @param incrementalAchievementId 업적번호
     * @param value 증가시킬 스텝 카운트
     */
    fun achievementsIncrement(incrementalAchievementId: String, value: Int) {

        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")

        // value is passed on unchecked; zero or negative step counts are not rejected here.
        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 해당 업적의 인크리먼트를 증가
     * @param incrementalAchievementId 업적번호
     * @param value 증가시킬 스텝 카운트
     * @param listener 콜백리스너
     */
    fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: GoogleAchievementsListener
    ) {

        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")

        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 해당 구글 게임의 모든 업적을 나열한다. displays an activity with a list of all achievements for the player
     * @param listener 콜백리스너
     */
    fun showAchievements(listener: GoogleAchievementsListener) {

        // Logs the listener's toString, not any result.
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        AuthV4ProviderGoogle.showAchievements(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 해당 리더보드에 점수를 입력한다.
     * @param leaderboardId 리더보드번호
     * @param score 스코어점수
     */
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {

        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")

        // score is a Long passed through unchanged, with no range check here.
        AuthV4ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 해당 리더보드에 점수를 입력한다.
     * @param leaderboardId 리더보드번호
     * @param score 스코어점수
     * @param listener 콜백리스너
     */
    fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: GoogleLeaderboardsListener
    ) {

        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")

        AuthV4ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 구글 게임의 모든 리더보드를 나열한다. displays an activity with a list of all leaderboards for the player
     * @param listener 콜백리스너
     */
    fun showLeaderboards(listener: GoogleLeaderboardsListener) {

        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        AuthV4ProviderGoogle.showLeaderboards(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 구글연동 상태 값 확인
     */
    fun isConnected(): Boolean {

        LoggerImpl.apiCalledLog(TAG, "")

        // Kept in a local so the logged value and the returned value come from the same read.
        val isConnected = AuthV4ProviderGoogle.isConnected()

        LoggerImpl.apiReturnLog(TAG, "isConnected : $isConnected")

        return isConnected
    }

    /**
     * 구글 플레이어 ID 조회
     * @param listener 콜백리스너
     */
    fun getGooglePlayerId(listener: GooglePlayerIdListener) {

        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        AuthV4ProviderGoogle.getGooglePlayerId(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 구글 업적
     */
    interface GoogleAchievementsListener {
        fun onAchievementsResult(resultAPI: ResultAPI)
    }

    /**
     * 구글 리더보드
     */
    interface GoogleLeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }

    /**
     * 구글 플레이어 ID
     */
    interface GooglePlayerIdListener {
        /**
         * googlePlayerId and authCode are non-null Strings, so a missing value cannot arrive as
         * null.
         */
        fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode:String)
    }
}
