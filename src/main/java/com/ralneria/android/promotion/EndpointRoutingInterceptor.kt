/*
 * Points each request at the host the provider currently reports, and tells the provider when that
 * endpoint fails so it can move on. Server errors and transport errors each report their own
 * failover; the response or exception still reaches the caller unchanged.
 */
package com.ralneria.android.promotion

import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class EndpointRoutingInterceptor(
    private val endpointProvider: EndpointProvider
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Read once, so the request, the log and any failover report all name the same endpoint.
        val endpoint = endpointProvider.peekEndpoint()
        val routedRequest = originalRequest.newBuilder()
            .url(originalRequest.url.newBuilder().host(endpoint.host).build())
            .build()
        return try {
            val response = chain.proceed(routedRequest)
            // A 500 or higher response still returns normally; only the provider is told.
            if (response.code >= 500) {
                endpointProvider.scheduleFailoverAfterHttpFailure(endpoint)
            }
            Log.i(
                TAG,
                "授权请求 endpoint=${endpoint.id} path=${routedRequest.url.encodedPath} protocol=${response.protocol} code=${response.code}"
            )
            response
        } catch (error: IOException) {
            Log.w(
                TAG,
                "授权请求传输失败 endpoint=${endpoint.id} path=${routedRequest.url.encodedPath} error=${networkErrorDetails(error)}"
            )
            // A call its caller cancelled (a sibling request failed, a screen closed) says nothing
            // about the endpoint, so only other failures move to the next one.
            if (!chain.call().isCanceled()) endpointProvider.scheduleFailoverAfterTransportFailure(endpoint)
            throw error
        }
    }

    private companion object {
        const val TAG = "PromotionApiClient"
    }
}
