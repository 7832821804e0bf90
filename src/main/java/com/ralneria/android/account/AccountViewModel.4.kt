package com.ralneria.android.account

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.BuildConfig
import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import java.io.IOException
import java.time.Instant

/**
 * Keeps the state of a payment whose outcome is unknown in shared preferences, so
 * duplicate-purchase protection survives process restarts until the backend reports a final order
 * status.
 */
class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences(ProductMetadata.PreferenceFileName, Context.MODE_PRIVATE)
    private val serverClient = PromotionApiClient(BuildConfig.PROMOTION_API_BASE_URL, prefs.getString("locale_tag", "zh") ?: "zh")
    private val uncertainPaymentProductFlow = MutableStateFlow(prefs.getString(ProductMetadata.Keys.labelUncertainPaymentProduct, null))
    private val uncertainPaymentStartedAtFlow = MutableStateFlow(prefs.getLong(ProductMetadata.Keys.labelUncertainPaymentStartedAtMillis, 0L))
    private val uncertainPaymentOrderIdFlow = MutableStateFlow(prefs.getString(ProductMetadata.Keys.labelUncertainPaymentOrderId, null))
    private val paymentUncertainFlow = MutableStateFlow(prefs.getBoolean(ProductMetadata.Keys.labelPaymentUncertain, false))
    private val paymentResolvingFlow = MutableStateFlow(false)
    private val paymentPaidFlow = MutableStateFlow(false)
    private val paymentOrderFlow = MutableStateFlow<PaymentOrder?>(null)
    private val noticeFlow = MutableStateFlow<String?>(null)
    private var paymentResolvingJob: Job? = null

    private companion object {
        const val UncertainPaymentWindowMillis = 5 * 60 * 1000L
    }

    /**
     * 将后端状态明确分类：等待时刻保留订单，成功立即授权，失败或取消则清理重复购买保护。
     */
    fun resolveUncertainPayment() {
        // Runs at most one check at a time, and only while a payment is marked uncertain.
        if (!paymentUncertainFlow.value || paymentResolvingFlow.value) return
        paymentResolvingFlow.value = true
        paymentResolvingJob = viewModelScope.launch {
            try {
                val productId = uncertainPaymentProductFlow.value
                val startedAt = uncertainPaymentStartedAtFlow.value
                val orderId = uncertainPaymentOrderIdFlow.value
                // Without a stored order ID, the newest matching order is looked up through the
                // order list. The pick is by createdAt string order, which matches time order only
                // for ISO-8601 strings with the same offset format.
                val order = if (orderId.isNullOrBlank()) {
                    serverClient.call { client ->
                        client.getPaymentOrders(PromotionEndpoints.PaymentOrdersPath)
                    }.items
                        .asSequence()
                        .filter { it.productCode == productId }
                        // Only orders with a readable creation time close to the payment start count.
                        .filter { item ->
                            val createdAtMillis = runCatching { Instant.parse(item.createdAt).toEpochMilli() }.getOrNull()
                            // Window example: a payment started at 1,000,000 ms accepts orders
                            // created at or after 700,000 ms (start minus 300,000). Orders whose
                            // createdAt fails ISO-8601 parsing are dropped.
                            createdAtMillis != null && createdAtMillis >= startedAt - UncertainPaymentWindowMillis
                        }
                        .maxByOrNull { it.createdAt }
                        ?.let { item ->
                            serverClient.call { client ->
                                client.getPaymentOrder(item.pathInPaymentOrders())
                            }
                        }
                } else {
                    serverClient.call { client ->
                        client.getPaymentOrder(PromotionEndpoints.paymentOrderPath(orderId))
                    }
                }
                // Finding no order leaves the uncertain flags in place, so repeat purchases stay
                // blocked.
                if (order == null) {
                    noticeFlow.value = "暂未查到对应订单，系统仍保留防重复保护，请稍后再次查询。"
                    return@launch
                }
                paymentOrderFlow.value = order
                when {
                    order.status.equals("Paid", ignoreCase = true) -> {
                        // Clears the uncertain marker before loading entitlements, so a refreshed
                        // screen no longer offers the duplicate-payment warning.
                        clearPaymentUncertain()
                        paymentPaidFlow.value = true
                        loadServerData()
                        noticeFlow.value = "已确认支付成功，授权权益正在刷新。"
                    }
                    // Failed, Cancelled and Expired are treated as final. Any other status keeps
                    // the protection in place.
                    order.status.equals("Failed", ignoreCase = true) ||
                        order.status.equals("Cancelled", ignoreCase = true) ||
                        order.status.equals("Expired", ignoreCase = true) -> {
                        clearPaymentUncertain()
                        noticeFlow.value = "已确认上一笔订单未完成，可以重新购买。"
                    }
                    else -> {
                        // Re-saves the uncertain state under the original start time, so the
                        // lookup window does not slide forward.
                        markPaymentUncertain(productId.orEmpty(), startedAt)
                        noticeFlow.value = "已找到未确认订单，请继续使用该订单，避免重复支付。"
                    }
                }
            } catch (error: PromotionApiException) {
                noticeFlow.value = "订单查询失败：${error.message}"
            } catch (error: IOException) {
                noticeFlow.value = "无法连接订单服务，请稍后重试。"
            } catch (error: SerializationException) {
                noticeFlow.value = "订单服务返回的数据无法识别，请稍后重试。"
            } finally {
                // Always resets the flag, including after errors or cancellation, so a later call
                // can retry.
                paymentResolvingFlow.value = false
            }
        }
    }
}
