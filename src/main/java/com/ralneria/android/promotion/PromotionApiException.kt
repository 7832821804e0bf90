/*
 * Carries the HTTP status, server error code and retry-after hint as an IOException.
 */
package com.ralneria.android.promotion

import java.io.IOException

class PromotionApiException(
    val statusCode: Int,
    val errorCode: String?,
    val retryAfter: String?,
    override val message: String,
) : IOException(message)
