package com.ralneria.android.discovery

/** 播放候选 URL 的前置校验结果。 */
data class FlvValidation(
    val allowed: Boolean,
    val normalizedUrl: String? = null,
    val reason: String? = null,
)
