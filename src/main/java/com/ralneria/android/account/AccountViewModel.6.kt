package com.ralneria.android.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = AppSettingsRepository.getInstance(application)
    private val serverClient = PromotionApiClient(application)

    private val noticeFlow = MutableStateFlow<String?>(null)
    private val serverStateFlow = MutableStateFlow(ServerAccountState())
    private val serverLoginBusyFlow = MutableStateFlow(false)
    private val freeTrialClaimBusyFlow = MutableStateFlow(false)
    private val freeTrialExpiresAtFlow = MutableStateFlow<Long?>(null)

    private companion object

    fun claimFreeTrial() {
        if (!serverStateFlow.value.isAuthenticated) {
            noticeFlow.value = "请先登录服务端账号。"
            return
        }
        // Refused only when the account neither reports it can claim nor reports an unclaimed
        // trial; a missing account fails both checks and is refused.
        if (serverStateFlow.value.account?.canClaimFreeTrial != true &&
            serverStateFlow.value.account?.hasClaimedFreeTrial != false
        ) {
            noticeFlow.value = "免费体验卡已领取或当前不可领取。"
            return
        }
        // Guards against a second tap starting a parallel claim; the flag is cleared in finally
        // whatever the outcome.
        if (freeTrialClaimBusyFlow.value) {
            return
        }
        freeTrialClaimBusyFlow.value = true
        viewModelScope.launch {
            try {
                val summary = serverClient.call { serverClient.claimFreeTrial() }
                // An expiry time that cannot be parsed is treated as unknown
                freeTrialExpiresAtFlow.value = summary.expiresAt?.let {
                    runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
                }
                // Reloads account state so the claim flags reflect the new trial before the
                // success notice appears.
                loadServerData()
                noticeFlow.value = "已成功领取 30 分钟免费体验！"
            } catch (error: PromotionApiException) {
                noticeFlow.value = freeTrialClaimErrorMessage(error)
            } catch (error: IOException) {
                noticeFlow.value = "网络连接失败，请稍后再试。"
            } catch (error: SerializationException) {
                noticeFlow.value = "服务端返回的数据无法识别。"
            } finally {
                freeTrialClaimBusyFlow.value = false
            }
        }
    }

    fun shouldShowBackgroundGuide(): Boolean {
        return settingsRepository.shouldShowBackgroundGuide()
    }

    fun serverLogin(identifier: String, password: String) {
        // A validation message short-circuits the request, so nothing reaches the server for
        // malformed input.
        ServerAccountValidator.validateLogin(identifier, password)?.let { message ->
            noticeFlow.value = message
            return
        }
        // Ignores repeated submits while a login is in flight; released in finally.
        if (serverLoginBusyFlow.value) {
            return
        }
        serverLoginBusyFlow.value = true
        viewModelScope.launch {
            try {
                val tokens = serverClient.call {
                    serverClient.login(
                        ServerLoginRequest(
                            identifier = identifier.trim(),
                            password = password,
                        ),
                    )
                }
                // Tokens are stored before loading server data, since that load runs with the new
                // session.
                serverClient.tokenStore().save(tokens)
                loadServerData()
            } catch (error: PromotionApiException) {
                // Every failure path marks the session refresh as failed, so a rejected login
                // leaves no half-authenticated state.
                markSessionRefreshFailed()
                noticeFlow.value = loginErrorMessage(error)
            } catch (error: IOException) {
                markSessionRefreshFailed()
                noticeFlow.value = "无法连接授权服务，未保存服务端登录状态。"
            } catch (error: SerializationException) {
                markSessionRefreshFailed()
                noticeFlow.value = "授权服务返回的数据无法识别。"
            } finally {
                serverLoginBusyFlow.value = false
            }
        }
    }

}
