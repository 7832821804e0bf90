package com.ralneria.android.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    internal val serverClient = PromotionApiClient(application, BuildConfig.PROMOTION_API_BASE_URL)
    private val noticeFlow = MutableStateFlow("")
    private val serverStateFlow = MutableStateFlow(ServerAccountState())
    private val paymentOrderFlow = MutableStateFlow<PaymentOrder?>(null)
    private val paymentBusyFlow = MutableStateFlow(false)
    private val paymentUncertainFlow = MutableStateFlow(false)
    private val activePaymentProductFlow = MutableStateFlow("")
    private val paymentPaidFlow = MutableStateFlow(false)
    private var paymentPollingJob: Job? = null

    // Creates a payment order, polls its status while it is pending and reports the outcome.
    fun purchasePlan(productCode: String, timedHours: Int?) {
        val server = serverStateFlow.value
        if (!server.isAuthenticated) {
            noticeFlow.value = "请先登录服务端账号，再创建支付订单。"
            return
        }
        // A second order is refused while one is in flight or while an earlier attempt may have
        // created an order, so a repeated tap cannot pay twice. Line 38 therefore only ever
        // re-asserts false.
        if (paymentBusyFlow.value || paymentUncertainFlow.value) return
        paymentPollingJob?.cancel()
        paymentBusyFlow.value = true
        paymentUncertainFlow.value = false
        activePaymentProductFlow.value = productCode
        paymentPollingJob = viewModelScope.launch {
            // Captured before the request is sent, so the time recorded for an uncertain or
            // persisted attempt is never later than the order's creation.
            val requestStartedAt = System.currentTimeMillis()
            try {
                val order = try {
                    serverClient.call { createPaymentOrder(productCode, timedHours) }
                } catch (error: PromotionApiException) {
                    // A 5xx or 409 may mean the server created the order anyway, so it is treated
                    // as unknown. Any other status is reported as a plain failure and a new
                    // attempt is allowed.
                    if (error.statusCode >= 500 || error.statusCode == 409) {
                        markPaymentUncertain(productCode, requestStartedAt)
                        noticeFlow.value = "支付服务返回异常，暂时无法确认订单是否已创建。请先查询订单，避免重复支付。"
                    } else {
                        noticeFlow.value = "创建订单失败：${error.message}"
                    }
                    return@launch
                } catch (error: IOException) {
                    // A timeout can arrive after the server has already created the order, so the
                    // outcome is unknown.
                    markPaymentUncertain(productCode, requestStartedAt)
                    noticeFlow.value = "支付请求超时，暂时无法确认订单是否已创建。请先查询订单，避免重复支付。"
                    return@launch
                } catch (error: SerializationException) {
                    markPaymentUncertain(productCode, requestStartedAt)
                    noticeFlow.value = "支付服务响应异常，暂时无法确认订单是否已创建。请先查询订单，避免重复支付。"
                    return@launch
                }
                paymentOrderFlow.value = order
                // The order is saved before polling starts, so its id survives a failed or
                // cancelled poll.
                persistPaymentOrder(order.orderId, productCode, requestStartedAt)
                var next = order
                try {
                    if (next.status.equals("Pending", ignoreCase = true)) {
                        // Poll every 3 seconds, keeping the known payment links when the query omits them.
                        while (next.status.equals("Pending", ignoreCase = true)) {
                            delay(3_000L)
                            val queried = serverClient.call { queryPaymentOrder(next) }
                            // The query result wins, but a null link falls back to the one already
                            // shown, keeping the QR code visible.
                            next = queried.copy(paymentUrl = queried.paymentUrl ?: next.paymentUrl, qrCodeUrl = queried.qrCodeUrl ?: next.qrCodeUrl)
                            paymentOrderFlow.value = next
                        }
                    }
                    if (next.status.equals("Paid", ignoreCase = true)) {
                        paymentPaidFlow.value = true
                        loadServerData()
                        noticeFlow.value = "支付成功，授权权益已自动刷新。"
                    } else {
                        noticeFlow.value = "订单状态：${next.status}。"
                    }
                } catch (error: PromotionApiException) {
                    noticeFlow.value = "订单已创建，但查询状态失败：${error.message}"
                } catch (error: IOException) {
                    noticeFlow.value = "订单已创建，但暂时无法查询最新状态，请使用订单查询确认结果。"
                } catch (error: SerializationException) {
                    noticeFlow.value = "订单已创建，但支付状态响应无法识别，请稍后查询。"
                }
            } finally {
                // Runs on failure and cancellation too. The uncertain flag stays set and keeps
                // blocking new orders.
                paymentBusyFlow.value = false
            }
        }
    }

}
