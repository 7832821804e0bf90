/*
 * Builds two Retrofit interfaces over OkHttp clients that share an endpoint-routing interceptor
 * and the same timeouts. The authenticated client also adds a bearer interceptor and a token
 * authenticator that refreshes through the public interface. Requests go through call, which
 * selects an endpoint first and turns HTTP errors into PromotionApiException. Alternatively they
 * go through callWithRetry, which wraps call, switches endpoint once on the first I/O failure and
 * then backs off. Both clients use the JSON settings and the base URL fixed when the client is
 * built.
 */
package com.ralneria.android.promotion

import android.content.Context
import android.util.Log
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit

@OptIn(ExperimentalSerializationApi::class)
class PromotionApiClient(
    context: Context
) {
    private val tokenStore = SecureAuthTokenStore.shared(context.applicationContext)
    private val endpointProvider = EndpointProvider.shared(context.applicationContext)

    // Retrofit 基址取自当前节点；请求时由 EndpointRoutingInterceptor 按 EndpointProvider 路由。
    private val baseUrl: String = endpointProvider.peekEndpoint().baseUrl

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Must be declared before authenticatedApi, because that client's authenticator receives this
     * instance during initialization.
     */
    private val publicApi: PromotionPublicApi = createRetrofit(newHttpClient().build())
        .create(PromotionPublicApi::class.java)

    val authenticatedApi: PromotionAuthenticatedApi = createRetrofit(
        newHttpClient()
            .addInterceptor(BearerInterceptor(tokenStore))
            .authenticator(TokenAuthenticator(tokenStore, publicApi))
            .build()
    ).create(PromotionAuthenticatedApi::class.java)

    fun tokenStore(): AuthTokenStore = tokenStore

    fun publicApi(): PromotionPublicApi = publicApi

    // 从 peekEndpoint() 实时构造，不缓存；切换节点后（awaitFailover）自然指向新节点。
    fun referralCenterUrl(): String = endpointProvider.peekEndpoint().baseUrl + "account/referral"

    suspend fun <T> call(block: suspend () -> T): T {
        // 每次发起业务请求前确保已选定节点。
        endpointProvider.ensureSelected()
        try {
            return block()
        } catch (error: HttpException) {
            throw toApiException(error)
        }
    }

    /**
     * 带指数退避重试的调用包装。
     *
     * 失败分支：
     * - 业务错误（PromotionApiException，HTTP 错误已翻译）：直接抛出，不切主也不重试。
     * - 其他 IOException（含 SocketTimeout/Connect/SSL）：
     *     1. 第一次失败立刻调 [EndpointProvider.awaitFailover] 切到下一个节点；
     *     2. 之后按 2^attempt 秒 + 抖动 指数退避重试，最多 maxAttempts 次。
     */
    suspend fun <T> callWithRetry(maxAttempts: Int = 3, block: suspend () -> T): T {
        var lastError: IOException? = null
        var failoverUsed = false
        // With maxAttempts = 3, attempt 0 fails and triggers failover with no wait, attempt 1
        // fails and waits 2000 ms plus 0 to 499 ms of jitter, and attempt 2 fails with no wait
        // before the loop ends.
        repeat(maxAttempts) { attempt ->
            try {
                return call(block)
            } catch (error: PromotionApiException) {
                throw error
            } catch (error: IOException) {
                lastError = error
                if (!failoverUsed) {
                    failoverUsed = true
                    endpointProvider.awaitFailover()
                } else if (attempt < maxAttempts - 1) {
                    val baseMs = 1000L shl attempt
                    val jitterMs = Random.nextLong(0, 500)
                    val totalMs = baseMs + jitterMs
                    // 中文注释：仅记类型+消息，不带请求/响应体
                    Log.w(TAG, "请求失败（${error.javaClass.simpleName}: ${error.message}），${totalMs}ms 后重试（${attempt + 1}/$maxAttempts）")
                    delay(totalMs)
                }
            }
        }
        // Reached only after every attempt failed; with a maxAttempts of zero or less the loop
        // never runs and the generic exception is thrown.
        throw lastError ?: IOException("请求失败")
    }

    @Throws(IOException::class)
    fun toApiException(exception: HttpException): PromotionApiException {
        // Reading the error body can throw IOException, which is why this method declares it.
        val rawBody = exception.response()?.errorBody()?.string()
        val envelope = rawBody?.let {
            // A body that is not a valid error envelope yields null, so the message falls back to
            // the text with the HTTP status.
            try {
                json.decodeFromString(ApiErrorEnvelope.serializer(), it)
            } catch (_: SerializationException) {
                null
            }
        }
        return PromotionApiException(
            statusCode = exception.code(),
            errorCode = envelope?.resolvedCode(),
            retryAfter = envelope?.resolvedRetryAfter(),
            message = envelope?.resolvedMessage() ?: "授权服务返回 HTTP ${exception.code()}。",
        )
    }

    private fun createRetrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    private fun newHttpClient(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            // 中文注释：路由拦截器先添加，排在 Bearer 拦截器之前
            .addInterceptor(EndpointRoutingInterceptor(endpointProvider))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            // 不让 OkHttp 自己重试同一节点，失败由 callWithRetry 显式处理（含主备切换）
            .retryOnConnectionFailure(false)
    }

    private companion object {
        const val TAG = "PromotionApiClient"
    }
}

/**
 * Returns null for a null, empty or blank token; otherwise it prefixes the token with Bearer.
 */
fun bearerAuthorization(accessToken: String?): String? =
    accessToken?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

/**
 * Unlike bearerAuthorization, this adds the prefix without checking for a blank token.
 */
fun requestBearerAuthorization(accessToken: String): String = "Bearer $accessToken"
