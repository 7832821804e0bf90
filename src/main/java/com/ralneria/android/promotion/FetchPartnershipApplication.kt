/*
 * Fetches the partnership application, turning any unsuccessful HTTP response into an exception.
 */
package com.ralneria.android.promotion

import retrofit2.HttpException

internal suspend fun PromotionViewModel.fetchPartnershipApplication(): PartnershipApplication? {
    val response = client.authenticatedApi.partnershipApplication()
    // HttpException keeps the failed response; a successful response with an empty body yields
    // null.
    if (!response.isSuccessful) throw HttpException(response)
    return response.body()
}
