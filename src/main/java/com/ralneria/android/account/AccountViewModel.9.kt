package com.ralneria.android.account

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * 账户页状态：服务端账号注销、账户状态刷新、公告加载与忘记密码引导。
 */
public class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val noticeFlow = MutableStateFlow<String?>(null)

    private var serverRefreshJob: Job? = null
    private var lastSuccessfulServerRefreshAt = 0L

    // 服务端账户状态与公告：运行内存态，持久事实在服务端。
    private val serverStateFlow = MutableStateFlow(ServerAccountState())
    private val announcementStateFlow = MutableStateFlow(AnnouncementState())
    private val logoutBusyFlow = MutableStateFlow(false)
    private val serverRefreshBusyFlow = MutableStateFlow(false)
    // 剩余免费体验过期时间（毫秒时间戳）；null=无倒计时显示。
    private val freeTrialExpiresAtFlow = MutableStateFlow<Long?>(null)
    // 充值订单（仅当前运行期有效，退出服务端账号时清空）。
    private val paymentOrderFlow = MutableStateFlow<PaymentOrder?>(null)
    private val paymentBusyFlow = MutableStateFlow(false)
    private val paymentPaidFlow = MutableStateFlow(false)
    private val paymentCheckingFlow = MutableStateFlow(false)
    private var paymentPollingJob: Job? = null
    private var paymentResolvingJob: Job? = null
    private var announcementJob: Job? = null
    internal val serverClient = PromotionApiClient()

    /** 注销服务端账号：请求服务端吊销刷新令牌，并清除本机令牌、服务端状态与充值状态。 */
    public fun serverLogout() {
        // This guard stops a second tap from starting another logout while one is running. The
        // flag is cleared in the finally block below, so a failure in the cleanup cannot leave it
        // stuck.
        if (logoutBusyFlow.value) return
        logoutBusyFlow.value = true
        closePlaybackSession()
        // Payment polling and resolving are cancelled before the coroutine starts, so they cannot
        // write order state back after logout has reset it.
        paymentPollingJob?.cancel()
        paymentPollingJob = null
        paymentResolvingJob?.cancel()
        paymentResolvingJob = null
        viewModelScope.launch {
            // 服务端吊销尽量执行，失败不阻断本机令牌清理（仍应让用户视觉上退出）。
            val serverNotice: String? = try {
                val refreshToken = serverClient.tokenStore().read()?.refreshToken
                if (refreshToken != null) {
                    serverClient.call { serverClient.logout(refreshToken) }
                }
                null
            } catch (error: PromotionApiException) {
                "服务端注销未完成（${error.message}），已清除本机服务端登录状态。"
            } catch (_: IOException) {
                "无法连接服务端，已清除本机服务端登录状态。"
            } catch (_: SerializationException) {
                "服务端注销响应无法识别，已清除本机服务端登录状态。"
            }
            // Token cleanup runs even if remote revocation failed, so the user is always signed
            // out on this device. The first try yields only a notice string; the catches cover
            // only PromotionApiException, IOException and SerializationException.
            try {
                serverClient.tokenStore().clear()
                serverStateFlow.value = ServerAccountState()
                freeTrialExpiresAtFlow.value = null
                resetActivityReward()
                clearPaymentUncertain()
                paymentOrderFlow.value = null
                paymentPaidFlow.value = false
                paymentCheckingFlow.value = false
                paymentBusyFlow.value = false
                clearBalanceRechargeSafety()
                noticeFlow.value = serverNotice ?: "已退出服务端账号。"
            } finally {
                logoutBusyFlow.value = false
            }
        }
    }

    public fun forgotPassword() {
        noticeFlow.value = "请输入注册邮箱并发送验证码，以重置密码。"
    }

    public fun refreshServer() {
        refreshServer(force = true)
    }

    public fun refreshServerIfStale() {
        refreshServer(force = false)
    }

    public fun refreshAnnouncement() {
        // Repeat calls while a load is active are ignored, so the loading state is not reset
        // partway through a load.
        if (announcementJob?.isActive == true) return
        announcementStateFlow.value = AnnouncementState(isLoading = true)
        announcementJob = viewModelScope.launch {
            try {
                val announcement = serverClient.callWithRetry { serverClient.publicAnnouncement() }
                // Unpublished announcements are stored as null content with no error, so they are
                // hidden without showing a failure.
                announcementStateFlow.value = AnnouncementState(
                    content = announcement.clientContent.takeIf { announcement.isPublished },
                )
            } catch (_: PromotionApiException) {
                announcementStateFlow.value = AnnouncementState(error = "公告暂时无法加载，请稍后重试。")
            } catch (_: IOException) {
                announcementStateFlow.value = AnnouncementState(error = "公告暂时无法加载，请稍后重试。")
            } catch (_: SerializationException) {
                announcementStateFlow.value = AnnouncementState(error = "公告响应无法识别，请稍后重试。")
            } finally {
                announcementJob = null
            }
        }
    }

    private fun refreshServer(force: Boolean) {
        // With no stored token there is nothing to fetch, so the state falls back to anonymous and
        // the stale timer is left alone.
        val hasServerSession = serverClient.tokenStore().read() != null
        if (!hasServerSession) {
            // 无会话：保持匿名态、不请求。
            serverStateFlow.value = ServerAccountState()
            freeTrialExpiresAtFlow.value = null
            resetActivityReward()
            return
        }

        // A non-forced refresh is skipped when the account is authenticated and the last success
        // was under five minutes ago (5 * 60_000 = 300000 ms). A forced refresh ignores this
        // window.
        val isFresh = !force &&
            serverStateFlow.value.isAuthenticated &&
            System.currentTimeMillis() - lastSuccessfulServerRefreshAt < 5 * 60_000L
        if (isFresh) return
        // Only one refresh runs at a time. A repeat call while one is running is dropped, even
        // when it is forced.
        if (serverRefreshJob?.isActive == true) return

        // The spinner shows only when no account is loaded yet, so a refresh over cached data
        // keeps showing the old values.
        serverStateFlow.value = serverStateFlow.value.copy(
            isAuthenticated = true,
            isLoading = serverStateFlow.value.account == null,
        )
        serverRefreshBusyFlow.value = true
        serverRefreshJob = viewModelScope.launch {
            try {
                loadServerData()
            } catch (error: PromotionApiException) {
                // An expired session clears the local session. Any other API error keeps the
                // session and only marks the refresh as failed.
                if (isExpiredServerSession(error)) {
                    clearExpiredSession()
                    noticeFlow.value = "服务端登录状态已失效，请重新登录。"
                } else {
                    markSessionRefreshFailed()
                    noticeFlow.value = error.message
                }
            } catch (error: IOException) {
                Log.w("AccountViewModel", "刷新服务端账号状态失败（重试已耗尽）", error)
                markSessionRefreshFailed()
                noticeFlow.value = "无法刷新服务端账号状态。"
            } catch (error: SerializationException) {
                Log.w("AccountViewModel", "服务端账号数据无法识别", error)
                markSessionRefreshFailed()
                noticeFlow.value = "服务端账号数据无法识别。"
            } finally {
                serverRefreshBusyFlow.value = false
                serverRefreshJob = null
            }
        }
    }

}
