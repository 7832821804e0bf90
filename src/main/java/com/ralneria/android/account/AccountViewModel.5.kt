package com.ralneria.android.account

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsRepository = AppSettingsRepository(application)
    internal val serverClient = PromotionApiClient()

    private val noticeFlow = MutableStateFlow("")
    private val serverStateFlow = MutableStateFlow(ServerAccountState())
    private val paymentOrderFlow = MutableStateFlow<PaymentOrder?>(null)
    private val paymentBusyFlow = MutableStateFlow(false)
    private val paymentUncertainFlow = MutableStateFlow(false)
    private val uncertainPaymentProductFlow = MutableStateFlow<String?>(null)
    private val uncertainPaymentStartedAtFlow = MutableStateFlow(0L)
    private val activePaymentProductFlow = MutableStateFlow<String?>(null)
    private val purchaseRoutingBusyFlow = MutableStateFlow(false)
    private val paymentPaidFlow = MutableStateFlow(false)
    private val paymentCheckingFlow = MutableStateFlow(false)
    private val balanceFlowRequestFlow = MutableStateFlow<BalanceFlowRequest?>(null)
    private var paymentPollingJob: Job? = null
    private var paymentResolvingJob: Job? = null

    fun refreshPaymentOrderStatus() {
        val order = paymentOrderFlow.value ?: return
        // Skipping while a check runs or after payment prevents overlapping refreshes and stops a
        // paid order from being checked again.
        if (paymentCheckingFlow.value || paymentPaidFlow.value) {
            return
        }

        // The flag is set before launching so that a second call made right away already sees it.
        paymentCheckingFlow.value = true
        viewModelScope.launch {
            try {
                val refreshed = serverClient.call { service ->
                    service.refreshPaymentOrder(
                        pid = order.merchantId,
                        orderId = order.orderId,
                        money = order.moneyText,
                        param = order.param,
                        sign = order.sign
                    )
                }
                // The refreshed order may omit the payment links; keep the ones already shown.
                val merged = refreshed.copy(
                    paymentUrl = refreshed.paymentUrl ?: order.paymentUrl,
                    qrCodeUrl = refreshed.qrCodeUrl ?: order.qrCodeUrl
                )
                paymentOrderFlow.value = merged
                // The status is compared case-insensitively. Polling stops before paid is set, and
                // entitlements are reloaded only on this path.
                if (merged.status.equals("Paid", ignoreCase = true)) {
                    clearPaymentUncertain()
                    paymentPollingJob?.cancel()
                    paymentPaidFlow.value = true
                    loadServerData()
                    noticeFlow.value = "支付成功，授权权益已自动刷新。"
                } else {
                    // The uncertain marker is written again with its original product and start
                    // time, so a still-unpaid order keeps blocking new purchases.
                    if (paymentUncertainFlow.value) {
                        markPaymentUncertain(
                            productCode = uncertainPaymentProductFlow.value.orEmpty(),
                            startedAt = uncertainPaymentStartedAtFlow.value
                        )
                    }
                    noticeFlow.value = "暂未查询到支付结果，支付宝到账可能有几秒延迟，请稍候再试。"
                }
            } catch (exception: PromotionApiException) {
                noticeFlow.value = "查询订单失败：${exception.message}"
            } catch (exception: IOException) {
                noticeFlow.value = "无法连接支付服务，请检查网络后重试。"
            } catch (exception: SerializationException) {
                noticeFlow.value = "支付服务返回的数据无法识别。"
            } finally {
                // This is cleared in finally so that any outcome, including an uncaught failure,
                // allows the next refresh.
                paymentCheckingFlow.value = false
            }
        }
    }

    fun dismissPaymentOrder() {
        val currentOrder = paymentOrderFlow.value
        // A null order makes the safe-call comparison false, so only an existing pending order is
        // marked.
        if (currentOrder?.status.equals("Pending", ignoreCase = true) && currentOrder != null) {
            // A pending order closed by the user is remembered as uncertain, backdated by five minutes.
            markPaymentUncertain(
                productCode = activePaymentProductFlow.value.orEmpty(),
                startedAt = System.currentTimeMillis() - 5 * 60_000L,
                orderId = currentOrder.orderId
            )
        }
        // Both jobs are cancelled before the order is cleared, so no late poll or resolve can
        // bring back a dismissed order.
        paymentPollingJob?.cancel()
        paymentPollingJob = null
        paymentResolvingJob?.cancel()
        paymentResolvingJob = null
        paymentBusyFlow.value = false
        paymentCheckingFlow.value = false
        paymentPaidFlow.value = false
        paymentOrderFlow.value = null
    }

    fun beginPurchase(
        productCode: String,
        timedHours: Int? = null,
        knownAmount: Double? = null,
        productName: String = ""
    ) {
        if (!serverStateFlow.value.isAuthenticated) {
            noticeFlow.value = "请先登录服务端账号，再购买套餐。"
            return
        }
        // A balance flow request waits for the screen to consume it, so a second tap is ignored
        // silently.
        if (balanceFlowRequestFlow.value != null) {
            return
        }
        // Only one purchase can be in flight: routing, an open payment, or an unconfirmed earlier
        // payment each block a new one. Only the unconfirmed case tells the user why.
        if (purchaseRoutingBusyFlow.value || paymentBusyFlow.value || paymentUncertainFlow.value) {
            if (paymentUncertainFlow.value) {
                noticeFlow.value = "上一笔支付结果未确认，请先到订单页确认后再重试。"
            }
            return
        }

        // With a known amount the choice is made locally, and no network probe or busy flag is
        // needed.
        if (knownAmount != null) {
            // Amounts above 1000 go through the balance recharge flow instead of direct payment.
            if (knownAmount > 1000.0) {
                balanceFlowRequestFlow.value = BalanceFlowRequest(productCode, timedHours, productName)
            } else {
                purchasePlan(productCode, timedHours)
            }
            return
        }

        purchaseRoutingBusyFlow.value = true
        viewModelScope.launch {
            try {
                val suggestion = try {
                    serverClient.callWithRetry { balanceFlowSuggestion(productCode, timedHours) }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    Log.w("AccountViewModel", "充值建议探测失败，回退到直付流程", exception)
                    null
                }
                // Routing happens only when the probe answers and the product costs more than the
                // largest allowed recharge. For example, an amount of 1200 against a limit of 1000
                // routes to the balance flow. A null suggestion always means direct payment.
                val shouldRoute = suggestion != null && suggestion.productAmount > suggestion.maxRechargeAmount
                if (shouldRoute) {
                    balanceFlowRequestFlow.value = BalanceFlowRequest(productCode, timedHours, productName)
                } else {
                    purchasePlan(productCode, timedHours)
                }
            } finally {
                // This is reset in finally so that a failed or cancelled probe never leaves later
                // purchases blocked.
                purchaseRoutingBusyFlow.value = false
            }
        }
    }

    fun consumeBalanceFlowRequest() {
        balanceFlowRequestFlow.value = null
    }

    fun setTheme(theme: LocalThemeMode) {
        settingsRepository.setTheme(theme)
        noticeFlow.value = "主题设置已保存。"
    }

    fun setBackgroundPlaybackEnabled(enabled: Boolean) {
        settingsRepository.setBackgroundPlaybackEnabled(enabled)
        noticeFlow.value = if (enabled) "后台播放已开启。" else "后台播放已关闭。"
    }

    fun setCompactOverlayEnabled(enabled: Boolean) {
        settingsRepository.setCompactOverlayEnabled(enabled)
        noticeFlow.value = if (enabled) "灵动岛已开启。" else "灵动岛已关闭，将使用系统媒体通知。"
    }

    fun dismissBackgroundGuide() {
        settingsRepository.dismissBackgroundGuide()
    }

}
