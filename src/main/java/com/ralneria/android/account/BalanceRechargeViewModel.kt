/*
 * Drives a screen that either buys a product with account balance or, when the balance is short,
 * creates a recharge order, polls it until it stops being pending, and waits for the user to
 * confirm a paid result. Every UI-visible fact lives in one immutable BalanceRechargeState held in
 * a StateFlow, and each action copies it with a few fields changed. start must run first: it
 * resets the state, loads a recharge suggestion and resumes any order saved in private
 * SharedPreferences. That saved record blocks new recharges through orderCreationUncertain until a
 * Paid or terminal-failure result clears it. Only one polling job is tracked, and most
 * order-changing paths cancel it before going on.
 */
package com.ralneria.android.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.BalancePurchaseRequest
import com.ralneria.android.promotion.CreateRechargeRequest
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import com.ralneria.android.promotion.RechargeOrder
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class BalanceRechargeViewModel(application: Application) : AndroidViewModel(application) {
    private val client = PromotionApiClient(application.applicationContext)
    /**
     * This preferences file outlives the process. It holds the product code, the attempt timestamp
     * and the order id, which are written by markCreationUncertain and persistCreatedOrder and
     * removed together by clearCreationUncertain.
     */
    private val safetyPreferences = application.getSharedPreferences(
        "balance_recharge_safety",
        android.content.Context.MODE_PRIVATE,
    )
    private val _state = MutableStateFlow(BalanceRechargeState())
    val state: StateFlow<BalanceRechargeState> = _state.asStateFlow()

    // One-shot event: emitted after a successful balance purchase.
    private val _licenseRefreshNeeded = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val licenseRefreshNeeded: SharedFlow<Unit> = _licenseRefreshNeeded.asSharedFlow()

    private var started = false
    private var pollJob: Job? = null

    /**
     * A repeat call with the same productCode and timedHours is ignored. productName is not part
     * of that check, so a new name alone changes nothing. A different product replaces the whole
     * state, dropping any suggestion, order and purchase flags.
     */
    fun start(productCode: String, timedHours: Int?, productName: String) {
        val current = _state.value
        if (started && current.productCode == productCode && current.timedHours == timedHours) {
            return
        }
        started = true
        pollJob?.cancel()
        _state.value = BalanceRechargeState(
            productCode = productCode,
            timedHours = timedHours,
            productName = productName,
            orderCreationUncertain = safetyPreferences.getLong(KEY_UNCERTAIN_STARTED_AT, 0L) > 0L,
        )
        loadSuggestion()
        // Runs after loadSuggestion, but both launch independent coroutines, so their results may
        // arrive in either order.
        restorePendingOrder(productCode)
    }

    /** Retry the initial suggestion load after an error. Safe to call repeatedly. */
    fun retry() {
        if (_state.value.loading) return
        loadSuggestion()
    }

    /**
     * Snapshots productCode and timedHours before launching, so the request uses the values
     * current at call time. A blank product code returns without touching loading. Unlike the
     * other requests, this one goes through callWithRetry.
     */
    private fun loadSuggestion() {
        val request = _state.value
        if (request.productCode.isBlank()) return
        _state.value = _state.value.copy(loading = true, errorMessage = null)
        viewModelScope.launch {
            runCatching {
                client.callWithRetry {
                    client.authenticatedApi.rechargeSuggestion(request.productCode, request.timedHours)
                }
            }.onSuccess {
                _state.value = _state.value.copy(loading = false, errorMessage = null, suggestion = it)
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    loading = false,
                    errorMessage = when (error) {
                        is PromotionApiException -> error.balanceMessage()
                        is IOException -> "加载失败，请检查网络后重试。"
                        is SerializationException -> "充值建议数据无法识别，请稍后重试。"
                        else -> throw error
                    },
                )
            }
        }
    }

    /**
     * Refuses while a create, poll or purchase is running, and while a paid order awaits
     * acknowledgement. An unresolved earlier attempt only sets a notice. The amount is not checked
     * here.
     */
    fun createRecharge(amount: Double) {
        val current = _state.value
        if (current.orderCreating || current.orderPolling || current.purchasing) return
        if (current.orderCreationUncertain) {
            _state.value = current.copy(
                notice = "上一笔充值订单结果未确认，请先到订单页查询，避免重复支付。",
            )
            return
        }
        if (current.orderPaid) return
        pollJob?.cancel()
        _state.value = current.copy(orderCreating = true)
        pollJob = viewModelScope.launch {
            // Taken before the request, so the saved start time is earlier than any order the
            // server might create.
            val createAttemptedAt = System.currentTimeMillis()
            val createdOrder = runCatching {
                client.call { client.authenticatedApi.createRecharge(CreateRechargeRequest(amount)) }
            }.getOrElse { error ->
                val created = when (error) {
                    is PromotionApiException -> error.orderMayExist()
                    is IOException, is SerializationException -> true
                    else -> throw error
                }
                _state.value = _state.value.copy(
                    orderCreating = false,
                    orderCreationUncertain = created,
                    orderPolling = false,
                    notice = when (error) {
                        is IOException -> "充值请求超时，暂时无法确认订单是否已创建。请先到订单页查询，避免重复充值。"
                        is SerializationException -> "充值服务响应异常，暂时无法确认订单是否已创建。请先到订单页查询，避免重复充值。"
                        else -> if (created) {
                            "充值服务返回异常，暂时无法确认订单是否已创建。请先到订单页查询，避免重复充值。"
                        } else {
                            (error as? PromotionApiException)?.balanceMessage()
                        }
                    },
                )
                // Only a possibly created order is recorded, so a plainly rejected request lets
                // the user retry at once.
                if (created) markCreationUncertain(current.productCode, createAttemptedAt)
                return@launch
            }
            // Written before the state update, so if the process dies here, a later start with the
            // same product finds and resumes the order.
            persistCreatedOrder(current.productCode, createdOrder.orderId, createAttemptedAt)

            val order = createdOrder
            _state.value = _state.value.copy(
                currentOrder = order,
                orderCreating = false,
                orderPolling = order.isPending,
            )
            // If the order is already non-pending, the loop is skipped: orderPolling becomes
            // false, and a Paid status sets orderPaid.
            pollPendingOrder(order)
        }
    }

    /** 用户确认支付成功后，才把充值结果合并到页面。 */
    fun acknowledgeRechargePaid() {
        val current = _state.value
        val order = current.currentOrder ?: return
        if (!current.orderPaid) return
        _state.value = current.copy(
            completedAmounts = current.completedAmounts + order.amount,
            currentOrder = null,
            orderPaid = false,
            notice = "充值成功，余额已到账。",
        )
        clearCreationUncertain()
        loadSuggestion()
    }

    /**
     * 手动查询一次支付结果。
     */
    fun refreshRechargeOrder() {
        val current = _state.value
        val order = current.currentOrder ?: return
        // Skipped while a check is in flight, after payment, or once the order is no longer
        // pending.
        if (current.orderChecking || current.orderPaid || !order.isPending) return
        _state.value = current.copy(orderChecking = true)
        viewModelScope.launch {
            val result = runCatching {
                client.call { client.authenticatedApi.rechargeOrder(order.orderId) }
            }
            if (result.isFailure) {
                val error = result.exceptionOrNull()!!
                // A failed check keeps the current order and any running poll; only the notice
                // changes.
                _state.value = _state.value.copy(
                    orderChecking = false,
                    notice = when (error) {
                        is PromotionApiException -> error.balanceMessage()
                        is IOException -> "无法连接支付服务，请检查网络后重试。"
                        is SerializationException -> "支付服务返回的数据无法识别。"
                        else -> throw error
                    },
                )
                return@launch
            }
            val refreshed = result.getOrThrow()
            // A response that omits a QR or payment URL keeps the previous one, so the payment
            // view does not lose its link.
            val merged = refreshed.copy(
                qrCodeUrl = refreshed.qrCodeUrl ?: order.qrCodeUrl,
                paymentUrl = refreshed.paymentUrl ?: order.paymentUrl,
            )
            _state.value = _state.value.copy(currentOrder = merged, orderChecking = false)
            // A Paid or terminal-failure result also cancels the background poll and removes the
            // saved record.
            if (merged.status.equals("Paid", ignoreCase = true)) {
                clearCreationUncertain()
                pollJob?.cancel()
                _state.value = _state.value.copy(orderPaid = true, orderPolling = false)
            } else if (merged.isTerminalFailure) {
                clearCreationUncertain()
                pollJob?.cancel()
                _state.value = _state.value.copy(orderPolling = false)
            } else {
                // A still-pending result leaves any running poll untouched.
                _state.value = _state.value.copy(notice = "暂未查询到支付结果，到账可能有几秒延迟，请稍候再试。")
            }
        }
    }

    /**
     * 关闭当前充值订单。仍停留在待支付状态的订单按“可能已创建”处理，
     * 禁止在未查订单结果时创建第二笔充值单。
     */
    fun dismissRechargeOrder() {
        val current = _state.value
        if (current.orderPaid) return
        // A null order gives false, because equals on a null String? compares to null. The stored
        // time is moved back by the five-minute window, so at now = 1,000,000 ms it stores
        // 700,000. The order id saved earlier is kept, so the next start resumes that order, and
        // createRecharge refuses until the record is cleared.
        if (current.currentOrder?.status.equals("Pending", ignoreCase = true)) {
            markCreationUncertain(current.productCode, System.currentTimeMillis() - UNCERTAIN_ORDER_MATCH_WINDOW_MS)
        }
        pollJob?.cancel()
        pollJob = null
        _state.value = _state.value.copy(
            currentOrder = null,
            orderCreating = false,
            orderPolling = false,
            orderChecking = false,
        )
    }

    /**
     * Needs a loaded suggestion that allows a balance purchase. purchasePaid blocks repeats until
     * start switches product and replaces the state. The request uses the product from the
     * snapshot taken here.
     */
    fun purchase() {
        val current = _state.value
        if (current.purchasing || current.purchasePaid) return
        val suggestion = current.suggestion ?: return
        if (!suggestion.canPurchaseWithBalance) return
        _state.value = current.copy(purchasing = true)
        viewModelScope.launch {
            runCatching {
                client.call {
                    client.authenticatedApi.purchaseWithBalance(
                        BalancePurchaseRequest(current.productCode, current.timedHours),
                    )
                }
            }.onSuccess {
                _state.value = _state.value.copy(
                    purchasing = false,
                    purchasePaid = true,
                    purchaseOrder = it,
                    notice = null,
                )
                _licenseRefreshNeeded.tryEmit(Unit)
            }.onFailure { error ->
                _state.value = _state.value.copy(purchasing = false)
                when (error) {
                    is PromotionApiException -> {
                        // Insufficient balance reloads the suggestion. loadSuggestion resets
                        // errorMessage but not notice, so this notice stays visible.
                        if (error.errorCode == ERROR_INSUFFICIENT_BALANCE) {
                            _state.value = _state.value.copy(
                                notice = "余额不足，已为你刷新充值进度。",
                            )
                            loadSuggestion()
                        } else {
                            _state.value = _state.value.copy(notice = error.balanceMessage())
                        }
                    }
                    is IOException -> _state.value = _state.value.copy(
                        notice = "无法连接授权服务，请检查网络后重试。",
                    )
                    is SerializationException -> _state.value = _state.value.copy(
                        notice = "授权服务返回的数据无法识别。",
                    )
                    else -> throw error
                }
            }
        }
    }

    fun clearNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    /**
     * Status codes are checked first, so a 401 or 403 wins over any error code. Anything unmatched
     * falls back to the exception message.
     */
    private fun PromotionApiException.balanceMessage(): String? = when {
        statusCode == 401 -> "登录状态已失效，请重新登录。"
        statusCode == 403 -> "账号当前不可用，请联系客服。"
        errorCode == ERROR_INVALID_RECHARGE_AMOUNT -> "充值金额不符合要求，请按页面建议金额充值。"
        errorCode == ERROR_INSUFFICIENT_BALANCE -> "余额不足，请先完成充值。"
        errorCode == ERROR_INVALID_DURATION -> "商品不存在或已下架，请返回刷新套餐列表。"
        errorCode == ERROR_INVALID_CARD -> "充值订单不存在或不属于当前账号，请重新发起充值。"
        errorCode == ERROR_PROVIDER_REJECTED -> "支付渠道拒绝了该笔充值，请稍后重试。"
        errorCode == ERROR_PROVIDER_UNAVAILABLE -> "支付渠道暂时不可用，请稍后重试。"
        else -> message
    }

    private companion object {
        const val ERROR_INVALID_RECHARGE_AMOUNT = "Licensing:InvalidRechargeAmount"
        const val ERROR_INSUFFICIENT_BALANCE = "Licensing:InsufficientBalance"
        const val ERROR_INVALID_DURATION = "Licensing:InvalidDuration"
        const val ERROR_INVALID_CARD = "Licensing:InvalidCard"
        const val ERROR_PROVIDER_REJECTED = "Licensing:PaymentProviderRejected"
        const val ERROR_PROVIDER_UNAVAILABLE = "Licensing:PaymentProviderUnavailable"
        private const val KEY_UNCERTAIN_PRODUCT = "uncertain_product"
        private const val KEY_UNCERTAIN_STARTED_AT = "uncertain_started_at"
        private const val KEY_ORDER_ID = "order_id"
        /**
         * 5 × 60 × 1000 = 300,000 ms.
         */
        private const val UNCERTAIN_ORDER_MATCH_WINDOW_MS = 5 * 60 * 1000L
        /**
         * The delay comes before each query, so the first status check happens 3 s after creation.
         */
        const val POLL_INTERVAL_MS = 3_000L
    }

    /**
     * A 500 or higher, or a 409 conflict, counts as possibly created. For example, 502 gives true
     * and 404 gives false.
     */
    private fun PromotionApiException.orderMayExist(): Boolean =
        statusCode >= 500 || statusCode == 409

    /**
     * Leaves any stored order id in place. apply updates the in-memory preferences at once, so a
     * later getLong sees the timestamp even before the disk write finishes.
     */
    private fun markCreationUncertain(productCode: String, startedAt: Long) {
        safetyPreferences.edit()
            .putString(KEY_UNCERTAIN_PRODUCT, productCode)
            .putLong(KEY_UNCERTAIN_STARTED_AT, startedAt)
            .apply()
        _state.value = _state.value.copy(orderCreationUncertain = true)
    }

    /**
     * Unlike markCreationUncertain, this does not set the state flag. The flag only shows after
     * the next start reads the timestamp, unless the record is cleared first.
     */
    private fun persistCreatedOrder(productCode: String, orderId: String, startedAt: Long) {
        safetyPreferences.edit()
            .putString(KEY_UNCERTAIN_PRODUCT, productCode)
            .putString(KEY_ORDER_ID, orderId)
            .putLong(KEY_UNCERTAIN_STARTED_AT, startedAt)
            .apply()
    }

    /**
     * Runs inside pollJob, so cancelling the job stops it at the delay. A failed query ends
     * polling with a notice and resets the in-memory uncertain flag, while the saved record stays.
     */
    private suspend fun pollPendingOrder(pending: RechargeOrder) {
        var order = pending
        while (order.isPending) {
            delay(POLL_INTERVAL_MS)
            val refreshed = runCatching {
                client.call { client.authenticatedApi.rechargeOrder(order.orderId) }
            }.getOrElse { error ->
                _state.value = _state.value.copy(
                    orderCreating = false,
                    orderCreationUncertain = false,
                    orderPolling = false,
                    notice = when (error) {
                        is PromotionApiException -> "充值订单已创建，但查询状态失败，请稍后点击“我已完成付款”重试。"
                        is IOException -> "充值订单已创建，但暂时无法查询状态，请稍后手动查询。"
                        is SerializationException -> "充值订单已创建，但支付状态响应无法识别，请稍后手动查询。"
                        else -> throw error
                    },
                )
                return
            }
            order = refreshed.copy(
                qrCodeUrl = refreshed.qrCodeUrl ?: order.qrCodeUrl,
                paymentUrl = refreshed.paymentUrl ?: order.paymentUrl,
            )
            _state.value = _state.value.copy(currentOrder = order)
        }
        // Only a Paid status clears the saved record here. Any other non-pending status just stops
        // polling.
        _state.value = _state.value.copy(orderPolling = false)
        if (order.status.equals("Paid", ignoreCase = true)) {
            clearCreationUncertain()
            // 支付完成先只展示成功，再由用户确认刷新页面。
            _state.value = _state.value.copy(orderPaid = true)
        }
    }

    /**
     * Resumes only a record that has an order id and matches the current product. A record written
     * by markCreationUncertain alone has no id and is not queried here.
     */
    private fun restorePendingOrder(productCode: String) {
        val orderId = safetyPreferences.getString(KEY_ORDER_ID, null) ?: return
        val savedProduct = safetyPreferences.getString(KEY_UNCERTAIN_PRODUCT, null)
        if (savedProduct != productCode) return
        viewModelScope.launch {
            runCatching {
                client.call { client.authenticatedApi.rechargeOrder(orderId) }
            }.onSuccess { order ->
                _state.value = _state.value.copy(
                    currentOrder = order,
                    orderPaid = order.status.equals("Paid", ignoreCase = true),
                    orderCreationUncertain = false,
                    orderPolling = order.isPending,
                )
                if (order.isTerminalFailure) clearCreationUncertain()
                if (order.isPending) {
                    pollJob?.cancel()
                    // The new job replaces any earlier one, so only one poll is tracked.
                    pollJob = viewModelScope.launch { pollPendingOrder(order) }
                }
            }.onFailure { error ->
                _state.value = _state.value.copy(
                    notice = when (error) {
                        is PromotionApiException -> "上一笔充值订单仍待确认：${error.balanceMessage()}"
                        is IOException -> "上一笔充值订单仍待确认，请检查网络后重试。"
                        is SerializationException -> "上一笔充值订单仍待确认，订单状态暂时无法识别。"
                        else -> throw error
                    },
                )
            }
        }
    }

    /**
     * Removes all three keys in one edit, so the next start reports no uncertainty and has nothing
     * to resume.
     */
    private fun clearCreationUncertain() {
        safetyPreferences.edit()
            .remove(KEY_UNCERTAIN_PRODUCT)
            .remove(KEY_UNCERTAIN_STARTED_AT)
            .remove(KEY_ORDER_ID)
            .apply()
        _state.value = _state.value.copy(orderCreationUncertain = false)
    }
}
