package com.galvivo.push

/**
 * Keys of the push values kept in the property file (base.Property). REGID_FCM is also read by
 * the attribution providers under its literal value.
 */
object PushKeys {
    const val REGID_FCM: String = "push.regid_fcm"
    const val REGID_AMAZON: String = "push.regid_amazon"
    const val IS_AGREE_NOTICE: String = "push.is_agree_notice"
    const val IS_AGREE_NIGHT: String = "push.is_agree_night"
    const val IS_REMOTE_ENABLED_ON_RUNNING: String = "push.is_remote_enabled_on_running"
    const val IS_LOCAL_ENABLED_ON_RUNNING: String = "push.is_local_enabled_on_running"
    const val USE_PUSH: String = "push.use_push"
    const val USE_SOUND: String = "push.use_sound"
    const val USE_VIB: String = "push.use_vib"
    /** The FCM sender ids given to initialize, comma separated. */
    const val SENDER_IDS: String = "push.sender_ids"
}
