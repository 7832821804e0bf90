/*
 * Keeps playback history and favorite addresses for the discovery screen as state flows, and keeps
 * favorites in step with a server whenever a token is stored. Every change is written to the local
 * repository first, and the flows are then refreshed by reading the repository back. Server calls
 * run afterwards in viewModelScope. A full sync uploads local-only favorites and then replaces the
 * local list with the server's list, while single saves and deletions are pushed one at a time.
 * Failures become a user-facing notice string rather than exceptions, and a failed full sync is
 * retried when an internet-capable network appears.
 */
package com.ralneria.android.discovery

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.CommonAddress
import com.ralneria.android.promotion.CommonAddressRequest
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class DiscoveryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DiscoveryHistoryRepository(application.applicationContext)
    private val serverClient = PromotionApiClient(application.applicationContext)
    /**
     * The initial flow values are read synchronously from the repository while the view model is
     * being constructed.
     */
    private val _recent = MutableStateFlow(repository.recent())
    val recent = _recent.asStateFlow()
    private val _favorites = MutableStateFlow(repository.favorites())
    val favorites = _favorites.asStateFlow()
    private val _syncNotice = MutableStateFlow<String?>(null)
    val syncNotice = _syncNotice.asStateFlow()
    private val _syncBusy = MutableStateFlow(false)
    val syncBusy = _syncBusy.asStateFlow()
    /**
     * Holds the running full sync so that a second syncWithServer call is ignored while it is
     * active; the finally block resets it to null.
     */
    private var syncJob: Job? = null
    /**
     * Written only by the outcome of syncWithServer, and read by the network callback to decide
     * whether to retry.
     */
    private var lastSyncFailed = false
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // This callback may run on a ConnectivityManager thread, so the check and the sync move
            // to the main thread, where every other sync starts. A retry happens only when the
            // previous full sync failed; syncFavorite and removeFavorite failures do not set
            // lastSyncFailed.
            viewModelScope.launch { if (lastSyncFailed && serverStateIsAuthenticated()) syncWithServer(true) }
        }
    }

    init {
        val connectivityManager = application.applicationContext.getSystemService(ConnectivityManager::class.java)
        // Registration is wrapped so that a failure only logs a warning; the view model keeps
        // working without automatic retry. A null ConnectivityManager skips registration entirely.
        runCatching {
            connectivityManager?.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                networkCallback
            )
        }.onFailure { error -> Log.w(TAG, "注册网络回调失败", error) }
    }

    override fun onCleared() {
        val connectivityManager = getApplication<Application>().applicationContext.getSystemService(ConnectivityManager::class.java)
        // Unregistering throws when the callback was never registered, so any failure here is
        // swallowed.
        runCatching { connectivityManager?.unregisterNetworkCallback(networkCallback) }
        super.onCleared()
    }

    fun recordPlayback(url: String, title: String) {
        val normalized = LiveInputParser.stableEntryUrl(url)
        // A URL that normalizes to blank is not recorded at all; a blank title falls back to the
        // host-based name from streamTitle.
        if (normalized.isNotBlank()) {
            repository.record(normalized, title.ifBlank { streamTitle(normalized) })
            _recent.value = repository.recent()
        }
    }

    fun saveFavorite(url: String, title: String) {
        val normalized = LiveInputParser.stableEntryUrl(url)
        if (normalized.isNotBlank()) {
            val favorite = repository.addFavorite(normalized, title.ifBlank { streamTitle(normalized) })
            _favorites.value = repository.favorites()
            // 本地添加后立即同步到服务端。
            syncFavorite(favorite)
        }
    }

    fun removeFavorite(url: String) {
        val removed = repository.removeFavorite(url)
        // The local removal happens even without a token; only the server delete depends on
        // authentication. A favorite with a null or blank id sends nothing and is never rolled
        // back. Each failure branch puts the removed entry back so the local list does not drop an
        // address the server still holds.
        if (removed != null && serverStateIsAuthenticated()) viewModelScope.launch {
            try {
                removed.id?.takeIf { it.isNotBlank() }?.let { id ->
                    serverClient.callWithRetry { serverClient.authenticatedApi.deleteCommonAddress(id) }
                }
            } catch (error: PromotionApiException) {
                restoreFavorite(removed)
                _syncNotice.value = "常用地址删除未同步：${error.message}"
            } catch (error: IOException) {
                Log.w(TAG, "删除常用地址同步失败（重试已耗尽）", error)
                restoreFavorite(removed)
                _syncNotice.value = "无法连接服务端，常用地址删除未同步。"
            } catch (error: SerializationException) {
                Log.w(TAG, "删除常用地址响应无法识别", error)
                restoreFavorite(removed)
                _syncNotice.value = "服务端常用地址响应无法识别。"
            }
        }
        // This runs right after the coroutine is launched, so the removal shows at once; a later
        // restore publishes the list again.
        _favorites.value = repository.favorites()
    }

    fun updateFavoriteTitle(url: String, title: String) {
        // A null result means the repository found nothing to update, so nothing is synced, but
        // the list is republished either way.
        val favorite = repository.updateFavoriteTitle(url, title)
        if (favorite != null) syncFavorite(favorite)
        _favorites.value = repository.favorites()
    }

    fun syncWithServer(isAuthenticated: Boolean) {
        // Relies on a caller-supplied flag, unlike the other server paths, which check the token
        // store themselves.
        if (!isAuthenticated || syncJob?.isActive == true) return
        _syncBusy.value = true
        syncJob = viewModelScope.launch {
            try {
                val server = serverClient.callWithRetry { serverClient.authenticatedApi.commonAddresses() }
                // 先补传服务端尚未保存的本地地址。
                val localOnly = repository.favorites().filter { local -> server.none { it.url.equals(local.url, ignoreCase = true) } }
                localOnly.forEach { favorite ->
                    serverClient.callWithRetry { serverClient.authenticatedApi.upsertCommonAddress(favorite.toRequest()) }
                }
                // 合并后以服务端为准覆盖本地。
                val merged = serverClient.callWithRetry { serverClient.authenticatedApi.commonAddresses() }
                // Any local favorite absent from this second response is dropped by the replace.
                repository.replaceFavorites(merged.map { it.toFavoriteAddress() })
                _favorites.value = repository.favorites()
                lastSyncFailed = false
                _syncNotice.value = null
            } catch (error: PromotionApiException) {
                lastSyncFailed = true
                _syncNotice.value = "常用地址同步失败：${error.message}"
            } catch (error: IOException) {
                Log.w(TAG, "常用地址同步失败（重试已耗尽）", error)
                lastSyncFailed = true
                _syncNotice.value = "无法连接服务端，常用地址暂未同步。"
            } catch (error: SerializationException) {
                Log.w(TAG, "常用地址同步响应无法识别", error)
                lastSyncFailed = true
                _syncNotice.value = "服务端常用地址响应无法识别。"
            } finally {
                _syncBusy.value = false
                syncJob = null
            }
        }
    }

    private fun syncFavorite(favorite: FavoriteAddress) {
        if (!serverStateIsAuthenticated()) return
        viewModelScope.launch {
            try {
                // The server's returned record replaces the local copy, which brings in the
                // server's id. A failure here leaves the local add in place with no rollback.
                val saved = serverClient.callWithRetry { serverClient.authenticatedApi.upsertCommonAddress(favorite.toRequest()) }
                repository.upsertFavorite(saved.toFavoriteAddress())
                _favorites.value = repository.favorites()
                _syncNotice.value = null
            } catch (error: PromotionApiException) {
                _syncNotice.value = "常用地址保存未同步：${error.message}"
            } catch (error: IOException) {
                Log.w(TAG, "保存常用地址同步失败（重试已耗尽）", error)
                _syncNotice.value = "无法连接服务端，常用地址保存未同步。"
            } catch (error: SerializationException) {
                Log.w(TAG, "保存常用地址响应无法识别", error)
                _syncNotice.value = "服务端常用地址响应无法识别。"
            }
        }
    }

    /**
     * Authentication is judged only by whether the token store returns a non-null value.
     */
    private fun serverStateIsAuthenticated(): Boolean = serverClient.tokenStore().read() != null

    private fun FavoriteAddress.toRequest(): CommonAddressRequest = CommonAddressRequest(id, title, url, platform, remark)

    /**
     * The fourth constructor argument is the current time, so every converted entry, including
     * each one in a full sync, is stamped with now.
     */
    private fun CommonAddress.toFavoriteAddress(): FavoriteAddress = FavoriteAddress(id, name, url, System.currentTimeMillis(), platform, remark)

    private fun restoreFavorite(favorite: FavoriteAddress) {
        // Upsert is used to put the favorite back, and the flow is then republished from the
        // repository.
        repository.upsertFavorite(favorite)
        _favorites.value = repository.favorites()
    }

    /**
     * Only history is cleared; the flow is set to an empty list directly instead of being reread
     * from the repository.
     */
    fun clearHistory() { repository.clearRecent(); _recent.value = emptyList() }
    private fun streamTitle(url: String): String = runCatching { URI(url).host.orEmpty().removePrefix("www.") }
        .getOrDefault("").ifBlank { "直播音频" }

    private companion object { const val TAG = "DiscoveryViewModel" }
}
