/*
 * Tests PromotionApiClient against the shared mock server from AppTest. Each test registers
 * handlers by HTTP method and path, runs a call, and then checks the recorded requests, the thrown
 * PromotionApiException, or the shared token store and endpoint provider. Token-refresh tests rely
 * on signIn seeding the store before the client is built. The two failover tests first confirm
 * that the shared EndpointProvider reports "primary", so that any later switch can be credited to
 * the call under test.
 */
package com.ralneria.android.promotion

import com.ralneria.android.AppTest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.MockResponse
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class PromotionApiClientTest : AppTest() {
    /**
     * Body of a successful /me response; the assertions look for its userName "amy".
     */
    private val me = """{"userName":"amy","isActive":true}"""

    /**
     * Builds a new client for each use and runs the suspend block with that client as receiver
     * inside runBlocking, so exceptions surface synchronously to assertThrows.
     */
    private fun <T> withClient(block: suspend PromotionApiClient.() -> T): T = runBlocking { PromotionApiClient(app).block() }

    @Test
    fun `a signed-in call carries the bearer token`() {
        signIn(access = "token-a")
        server.on("GET", "/api/client/me") { server.json(me) }

        val result = withClient { call { authenticatedApi.me() } }

        assertEquals("amy", result.userName)
        // single() also fails the test unless exactly one request reached /me.
        assertEquals("Bearer token-a", server.requestsTo("/api/client/me").single().getHeader("Authorization"))
    }

    @Test
    fun `an error envelope becomes a PromotionApiException`() {
        server.on("GET", "/api/client/me") {
            // The envelope nests code, message and retryAfter under "error"; the numeric
            // retryAfter 30 is expected back as the string "30".
            server.json("""{"error":{"code":"Login:Required","message":"请重新登录","retryAfter":30}}""", 403)
        }

        val error = assertThrows(PromotionApiException::class.java) { withClient { call { authenticatedApi.me() } } }

        assertEquals(403, error.statusCode)
        assertEquals("Login:Required", error.errorCode)
        assertEquals("30", error.retryAfter)
        assertEquals("请重新登录", error.message)
    }

    @Test
    fun `a 401 is refreshed once and retried with the new token`() {
        signIn(access = "old", refresh = "refresh-old")
        server.on("GET", "/api/client/me") { request ->
            if (request.getHeader("Authorization") == "Bearer new") server.json(me) else server.json("{}", 401)
        }
        server.on("POST", "/api/client/auth/refresh") {
            server.json("""{"accessToken":"new","refreshToken":"refresh-new","accessTokenExpiresAt":"x","refreshTokenExpiresAt":"y"}""")
        }

        val result = withClient { call { authenticatedApi.me() } }

        assertEquals("amy", result.userName)
        val refresh = server.requestsTo("/api/client/auth/refresh").single()
        // The refresh body must carry the stored refresh token "refresh-old".
        assertTrue(refresh.body.readUtf8().contains("refresh-old"))
        // The rotated access token must be persisted in the shared store, not just used once.
        assertEquals("new", SecureAuthTokenStore.shared(app).read()?.accessToken)
    }

    @Test
    fun `a refused refresh hands the 401 back after one attempt`() {
        signIn(access = "old")
        server.on("GET", "/api/client/me") { server.json("{}", 401) }
        // Here the refresh itself answers 401, and the counts of one refresh and one /me request
        // show that nothing is retried after that.
        server.on("POST", "/api/client/auth/refresh") { server.json("""{"code":"InvalidRefreshToken"}""", 401) }

        val error = assertThrows(PromotionApiException::class.java) { withClient { call { authenticatedApi.me() } } }

        assertEquals(401, error.statusCode)
        assertEquals(1, server.requestsTo("/api/client/auth/refresh").size)
        assertEquals(1, server.requestsTo("/api/client/me").size)
    }

    @Test
    fun `the endpoint provider picks the healthy endpoint and fails over after a server error`() {
        val provider = EndpointProvider.shared(app)
        assertEquals("primary", runBlocking { provider.awaitFailover() }.id)
        server.on("GET", "/api/client/me") { request ->
            if (request.getHeader("Host")!!.startsWith("license-fallback.example")) server.json(me) else server.json("{}", 503)
        }
        val client = PromotionApiClient(app)

        // Going through call, the primary answers 503 and the call throws. A direct call made
        // afterwards succeeds, which can only happen on the fallback host.
        assertThrows(PromotionApiException::class.java) { runBlocking { client.call { client.authenticatedApi.me() } } }
        val result = runBlocking { client.authenticatedApi.me() }

        assertEquals("amy", result.userName)
        assertEquals("fallback", provider.peekEndpoint().id)
    }

    @Test
    fun `a call its caller cancels does not fail the endpoint over`() {
        val provider = EndpointProvider.shared(app)
        assertEquals("primary", runBlocking { provider.awaitFailover() }.id)
        // The headers are delayed 2 s, so the 300 ms timeout cancels the call before any response
        // arrives.
        server.on("GET", "/api/client/me") { MockResponse().setHeadersDelay(2, TimeUnit.SECONDS).setBody(me) }
        val client = PromotionApiClient(app)

        runBlocking { withTimeoutOrNull(300) { client.call { client.authenticatedApi.me() } } }
        // Leaves time for any late reaction to the cancelled request before the endpoint is
        // checked.
        Thread.sleep(200)

        assertEquals("primary", provider.peekEndpoint().id)
    }

    @Test
    fun `error bodies resolve nested fields first, then top-level ones, then the status`() {
        val client = PromotionApiClient(app)
        // Wraps a raw body in a Retrofit HttpException and converts it without any network call.
        fun errorFor(code: Int, body: String) =
            client.toApiException(HttpException(Response.error<Any>(code, body.toResponseBody())))

        // The nested code "A" beats the top-level "B". The nested object has no message or
        // retryAfter, so the top-level ones are used.
        val nested = errorFor(409, """{"error":{"code":"A"},"code":"B","message":"top","retryAfter":"2030-01-01T00:00:00Z"}""")
        assertEquals("A", nested.errorCode)
        assertEquals("top", nested.message)
        assertEquals("2030-01-01T00:00:00Z", nested.retryAfter)

        // A non-JSON body yields no code and a message built from status 500.
        val malformed = errorFor(500, "<html>")
        assertNull(malformed.errorCode)
        assertEquals("授权服务返回 HTTP 500。", malformed.message)
    }
}
