/*
 * Chooses which license service base URL the app should call and keeps that choice working across
 * failures and restarts. It probes the health of two fixed endpoints in parallel and stores the
 * winner in SharedPreferences for up to 72 hours. It also gives a failed endpoint a 30-second
 * cooldown, held both in memory and in preferences. When a whole probe round fails, further rounds
 * are blocked for 1, 2, 5 and then 15 minutes. ensureSelected serves the cached choice, the
 * failover methods trigger a new probe, and startProbe lets concurrent callers share one in-flight
 * probe under stateLock.
 */
package com.ralneria.android.promotion

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Built only through shared, so one instance per process holds the in-memory cooldowns and the
 * in-flight probe; only the application context is kept.
 */
class EndpointProvider private constructor(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The probe currently running, which later callers join instead of sending duplicate requests;
     * the probe clears it in its own finally block.
     */
    private var probeJob: Deferred<LicenseEndpoint>? = null
    private var lastAlternativeProbeAt = 0L

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Tight timeouts and no connection retry keep each health check to about 4 seconds at most, so
     * failover is not held up by a dead host.
     */
    private val probeClient = OkHttpClient.Builder()
        .connectTimeout(PROBE_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .callTimeout(PROBE_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()

    // 固定两级端点：主域名与备用 URL，按 baseUrl 去重。
    private val endpoints = listOf(
        LicenseEndpoint("primary", HostedServiceConfig.PRIMARY_ENDPOINT.trimEnd('/') + "/"),
        LicenseEndpoint("fallback", FALLBACK_URL)
    ).distinctBy { it.baseUrl }
    /**
     * Guards probeJob, failedUntil and lastAlternativeProbeAt, which background coroutines and
     * callers touch concurrently.
     */
    private val stateLock = Any()
    /**
     * Maps an endpoint id to the epoch milliseconds until which that endpoint is skipped; a copy
     * is kept in preferences so the cooldown survives a restart.
     */
    private val failedUntil = mutableMapOf<String, Long>()

    /**
     * The fast path does no network work; the slow path waits on the shared probe and throws if a
     * backoff is active or every endpoint fails.
     */
    suspend fun ensureSelected(): LicenseEndpoint {
        val cached = cachedEndpoint()
        if (cached != null) {
            scheduleAlternativeProbe(cached)
            return cached
        }
        return startProbe("no cached endpoint").await()
    }

    /**
     * Never suspends. It falls back to the first endpoint even if that one is cooling down,
     * because distinctBy leaves at least one entry.
     */
    fun peekEndpoint(): LicenseEndpoint {
        return cachedEndpoint()
            ?: endpoints.firstOrNull { !isCoolingDown(it) }
            ?: endpoints.first()
    }

    /**
     * Marks the failure before probing, so the new probe leaves out this endpoint unless every
     * endpoint is cooling down.
     */
    fun scheduleFailoverAfterTransportFailure(failed: LicenseEndpoint) {
        markFailure(failed)
        scope.launch {
            try {
                startProbe("transport failure on ${failed.id}").await()
            } catch (ignored: IOException) {
                // 后台探测失败不影响调用方
            }
        }
    }

    fun scheduleFailoverAfterHttpFailure(failed: LicenseEndpoint) {
        markFailure(failed)
        scope.launch {
            try {
                startProbe("HTTP failure on ${failed.id}").await()
            } catch (ignored: IOException) {
                // 后台探测失败不影响调用方
            }
        }
    }

    /**
     * Unlike the schedule methods, this marks no failure; it only joins or starts a probe and
     * makes the caller wait for it.
     */
    suspend fun awaitFailover(): LicenseEndpoint {
        return startProbe("transport failure failover").await()
    }

    private fun startProbe(reason: String): Deferred<LicenseEndpoint> {
        return synchronized(stateLock) {
            val active = probeJob
            // Only a probe that is still active is shared; a finished one is replaced.
            if (active != null && active.isActive) return active
            // During backoff it returns a Deferred that has already failed, without any network
            // call, and does not store it in probeJob.
            cooldownFailure()?.let { failure ->
                return scope.async<LicenseEndpoint> { throw failure }
            }
            scope.async {
                try {
                    probeAll(reason)
                } finally {
                    // This runs on success, on failure and on cancellation, so a later call can
                    // always start a new probe.
                    synchronized(stateLock) { probeJob = null }
                }
            }.also { probeJob = it }
        }
    }

    private suspend fun probeAll(reason: String): LicenseEndpoint = coroutineScope {
        Log.i(TAG, "开始并行探测授权服务，reason=$reason")
        val results = Channel<ProbeResult>(capacity = Channel.UNLIMITED)
        // If every endpoint is cooling down, all of them are probed rather than none.
        val selectable = endpoints.filterNot { isCoolingDown(it) }.ifEmpty { endpoints }
        val jobs = selectable.map { endpoint ->
            launch { results.send(probe(endpoint)) }
        }
        try {
            val failures = mutableListOf<Throwable>()
            // Takes the first success in the order results arrive. For example, if the fallback
            // answers Healthy in 300 ms while the primary is still connecting, the fallback is
            // chosen.
            repeat(selectable.size) {
                when (val result = results.receive()) {
                    is ProbeResult.Success -> {
                        rememberSuccess(result.endpoint)
                        Log.i(TAG, "选择授权服务 endpoint=${result.endpoint.id}")
                        return@coroutineScope result.endpoint
                    }
                    is ProbeResult.Failure -> failures += result.error
                }
            }
            // Reached only after every selectable endpoint has reported a failure; this starts or
            // extends the backoff.
            recordProbeFailure()
            throw EndpointUnavailableException(failures)
        } finally {
            // Stops the probes still outstanding once a winner is found or the round ends.
            jobs.forEach { it.cancel() }
            results.close()
        }
    }

    /**
     * An IOException is returned as a Failure instead of being thrown, so one bad endpoint cannot
     * abort the parallel round.
     */
    private suspend fun probe(endpoint: LicenseEndpoint): ProbeResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${endpoint.baseUrl}health")
            .get()
            .build()
        try {
            probeClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                // A missing or malformed body gives null, which then counts as unhealthy.
                val health = runCatching {
                    json.decodeFromString<HealthResponse>(body ?: "")
                }.getOrNull()
                Log.i(
                    TAG,
                    "健康探测 endpoint=${endpoint.id} protocol=${response.protocol} " +
                        "code=${response.code} healthy=${health?.status}"
                )
                // Both conditions must hold: a 200 with a body of {"status":"Degraded"} still
                // fails.
                if (response.code == 200 && health?.status.equals("Healthy", ignoreCase = true)) {
                    ProbeResult.Success(endpoint)
                } else {
                    ProbeResult.Failure(endpoint, IOException("health check returned HTTP ${response.code}"))
                }
            }
        } catch (error: IOException) {
            Log.w(TAG, "健康探测失败 endpoint=${endpoint.id} error=${networkErrorDetails(error)}")
            ProbeResult.Failure(endpoint, error)
        }
    }

    /**
     * The cached id is valid only if it is stored, it succeeded within 72 hours and it is not
     * cooling down. A missing timestamp reads as 0, so it counts as expired.
     */
    private fun cachedEndpoint(): LicenseEndpoint? {
        val cachedId = preferences.getString(KEY_ENDPOINT_ID, null) ?: return null
        val lastSuccessAt = preferences.getLong(KEY_LAST_SUCCESS_AT, 0L)
        if (System.currentTimeMillis() - lastSuccessAt > CACHE_VALIDITY_MS) return null
        return endpoints.firstOrNull { it.id == cachedId && !isCoolingDown(it) }
    }

    /**
     * A success clears the endpoint's cooldown in memory and in preferences, and resets all
     * counters and the probe backoff.
     */
    private fun rememberSuccess(endpoint: LicenseEndpoint) {
        synchronized(stateLock) { failedUntil.remove(endpoint.id) }
        preferences.edit()
            .remove(failurePreferenceKey(endpoint))
            .putString(KEY_ENDPOINT_ID, endpoint.id)
            .putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis())
            .putInt(KEY_CONSECUTIVE_FAILURES, 0)
            .putInt(KEY_PROBE_FAILURES, 0)
            .putLong(KEY_NEXT_PROBE_AT, 0L)
            .apply()
    }

    /**
     * The consecutive-failure counter only rises when the failed endpoint is the one currently
     * cached.
     */
    private fun markFailure(endpoint: LicenseEndpoint) {
        synchronized(stateLock) {
            failedUntil[endpoint.id] = System.currentTimeMillis() + FAILURE_COOLDOWN_MS
        }
        preferences.edit()
            .putLong(failurePreferenceKey(endpoint), System.currentTimeMillis() + FAILURE_COOLDOWN_MS)
            .apply()
        val cachedId = preferences.getString(KEY_ENDPOINT_ID, null)
        if (cachedId == endpoint.id) {
            val failures = preferences.getInt(KEY_CONSECUTIVE_FAILURES, 0) + 1
            preferences.edit().putInt(KEY_CONSECUTIVE_FAILURES, failures).apply()
        }
    }

    private fun isCoolingDown(endpoint: LicenseEndpoint): Boolean = synchronized(stateLock) {
        val persisted = preferences.getLong(failurePreferenceKey(endpoint), 0L)
        // The in-memory deadline takes precedence; the persisted one is used after a restart. If
        // neither exists, the endpoint is not cooling down.
        val until = failedUntil[endpoint.id] ?: persisted.takeIf { it > 0L } ?: return@synchronized false
        if (until > System.currentTimeMillis()) {
            true
        } else {
            // An expired entry is removed from both stores. For example, a failure at t is cleared
            // by the first check after t+30000.
            failedUntil.remove(endpoint.id)
            preferences.edit().remove(failurePreferenceKey(endpoint)).apply()
            false
        }
    }

    private fun failurePreferenceKey(endpoint: LicenseEndpoint): String {
        return "$KEY_FAILED_UNTIL_PREFIX${endpoint.id}"
    }

    private fun recordProbeFailure() {
        val failures = preferences.getInt(KEY_PROBE_FAILURES, 0) + 1
        // Minutes of backoff by the count of failed probe rounds in a row. The third failure in a
        // row sets next_probe_at to now+300000.
        val delay = when (failures) {
            1 -> 1L
            2 -> 2L
            3 -> 5L
            else -> 15L
        }
        preferences.edit()
            .putInt(KEY_PROBE_FAILURES, failures)
            .putLong(KEY_NEXT_PROBE_AT, System.currentTimeMillis() + delay * 60_000L)
            .apply()
    }

    /**
     * Returns null when no backoff is active; otherwise returns an exception whose message carries
     * the epoch milliseconds at which probing resumes.
     */
    private fun cooldownFailure(): EndpointUnavailableException? {
        val nextAt = preferences.getLong(KEY_NEXT_PROBE_AT, 0L)
        if (nextAt <= System.currentTimeMillis()) return null
        return EndpointUnavailableException(
            listOf(IOException("授权服务探测退避中，将于 $nextAt 后重试"))
        )
    }

    /**
     * Runs at most once per 15 minutes across all callers. It checks the other endpoint but only
     * logs the result, leaving the selection and cooldowns unchanged.
     */
    private fun scheduleAlternativeProbe(current: LicenseEndpoint) {
        val now = System.currentTimeMillis()
        synchronized(stateLock) {
            if (now - lastAlternativeProbeAt < ALTERNATIVE_PROBE_INTERVAL_MS) return
            lastAlternativeProbeAt = now
        }
        val alternative = endpoints.firstOrNull { it.id != current.id } ?: return
        scope.launch {
            when (val result = probe(alternative)) {
                is ProbeResult.Success -> Log.i(TAG, "备用授权服务可用 endpoint=${result.endpoint.id}")
                is ProbeResult.Failure -> Log.d(TAG, "备用授权服务探测失败 endpoint=${result.endpoint.id}")
            }
        }
    }

    private sealed interface ProbeResult {
        data class Success(val endpoint: LicenseEndpoint) : ProbeResult
        data class Failure(val endpoint: LicenseEndpoint, val error: Throwable) : ProbeResult
    }

    /**
     * Because unknown keys are ignored, extra fields are accepted, and a body without status
     * decodes to null.
     */
    @Serializable
    private data class HealthResponse(val status: String? = null)

    companion object {
        const val TAG = "EndpointProvider"
        const val PROBE_CONNECT_TIMEOUT_SECONDS = 2L
        const val PROBE_CALL_TIMEOUT_SECONDS = 4L
        const val FALLBACK_URL = "https://license-fallback.example/"
        const val PREFERENCES = "license_endpoint"
        const val KEY_ENDPOINT_ID = "endpoint_id"
        const val KEY_LAST_SUCCESS_AT = "last_success_at"
        const val KEY_FAILED_UNTIL_PREFIX = "failed_until_"
        const val FAILURE_COOLDOWN_MS = 30_000L
        const val FAILURE_DEDUP_WINDOW_MS = 5_000L
        /**
         * 900000 ms.
         */
        const val ALTERNATIVE_PROBE_INTERVAL_MS = 15 * 60 * 1_000L
        /**
         * 259200000 ms.
         */
        const val CACHE_VALIDITY_MS = 72 * 60 * 60 * 1_000L
        const val KEY_CONSECUTIVE_FAILURES = "consecutive_failures"
        const val KEY_PROBE_FAILURES = "probe_failures"
        const val KEY_NEXT_PROBE_AT = "next_probe_at"

        @Volatile
        private var instance: EndpointProvider? = null

        /**
         * Uses double-checked locking on the volatile field; only the first caller's context is
         * used to build the instance.
         */
        fun shared(context: Context): EndpointProvider {
            return instance ?: synchronized(this) {
                instance ?: EndpointProvider(context).also { instance = it }
            }
        }
    }
}
