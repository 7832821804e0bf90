package com.ralneria.android.promotion

/** 辅助端点失败时返回 null。 */
internal suspend fun <T> optional(request: suspend () -> T): T? =
    runCatching { request() }.getOrNull()
