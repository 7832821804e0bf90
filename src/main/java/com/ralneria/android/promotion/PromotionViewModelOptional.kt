package com.ralneria.android.promotion

/** 辅助端点失败时返回 null。 */
private suspend fun optional(request: suspend () -> Any?): Any? =
    runCatching { request() }.getOrNull()
