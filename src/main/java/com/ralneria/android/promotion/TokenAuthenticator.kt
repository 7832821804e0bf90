/*
 * Answers OkHttp authentication challenges by retrying the failed request with a newer access
 * token. That token is either one another call already stored, or one obtained by a blocking
 * refresh through publicApi and then saved to tokenStore. Returning null tells OkHttp to give up
 * and deliver the failing response.
 */
package com.ralneria.android.promotion

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.HttpException
import java.io.IOException

internal class TokenAuthenticator(
    private val tokenStore: AuthTokenStore,
    private val publicApi: PromotionPublicApi
) : Authenticator {
    private val refreshLock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Example: the first challenge has no prior response, so the count is 1 and a retry is
        // built; if that retry is challenged too, the count is 2 and the chain stops.
        if (responseCount(response) >= 2) return null
        // Null when the request carried no bearer header, which skips the changed-token shortcut
        // and goes straight to refresh.
        val requestAccessToken = response.request.header("Authorization")
            ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substringAfter("Bearer ")
            ?.trim()

        // Serializes concurrent challenges so only one refresh runs at a time; a thread that
        // waited here then finds the stored token changed and reuses it.
        synchronized(refreshLock) {
            val storedTokens = tokenStore.read() ?: return null
            // The stored token changed since this request was sent, so retry with it instead of refreshing.
            if (
                requestAccessToken != null && storedTokens.accessToken != requestAccessToken
            ) {
                return response.request.newBuilder()
                    .header("Authorization", requestBearerAuthorization(storedTokens.accessToken))
                    .build()
            }
            // HTTP, network and decoding failures end authentication with null and leave the
            // stored tokens as they were.
            val refreshedTokens = try {
                runBlocking {
                    publicApi.refresh(RefreshRequest(storedTokens.refreshToken))
                }
            } catch (_: HttpException) {
                return null
            } catch (_: IOException) {
                return null
            } catch (_: SerializationException) {
                return null
            }
            tokenStore.save(refreshedTokens)
            return response.request.newBuilder()
                .header("Authorization", requestBearerAuthorization(refreshedTokens.accessToken))
                .build()
        }
    }

    private fun responseCount(response: Response): Int {
        // Counts this response plus each earlier one reached through the priorResponse chain.
        var result = 1
        var prior = response.priorResponse
        while (prior != null) {
            result++
            prior = prior.priorResponse
        }
        return result
    }
}
