package com.ralneria.android.promotion

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the stored access token to each request; with no token the request goes out unchanged.
 */
internal class BearerInterceptor(
    private val tokenStore: AuthTokenStore
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The token is read on every request, so a new login applies to the next call without
        // rebuilding the client.
        val authorization = bearerAuthorization(tokenStore.read()?.accessToken)
            ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().header("Authorization", authorization).build())
    }
}
