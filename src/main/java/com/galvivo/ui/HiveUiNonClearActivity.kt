package com.galvivo.ui

/**
 * HiveUiActivity over a translucent window (its manifest theme), so the screen below stays
 * visible; chosen by HiveUiActivity.launch when the intent carries
 * IS_HIVE_UI_NOT_CLEAR_BACKGROUND = true.
 */
class HiveUiNonClearActivity : HiveUiActivity()
