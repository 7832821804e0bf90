/*
 * Backs a screen listing the user's payment orders, page by page and filtered by status, and lets
 * a pending order's payment be checked again. All list data lives in one MyOrdersState held in a
 * StateFlow, and each change writes a modified copy of it. First-page and next-page loads share
 * loadJob, so a new first-page load cancels whichever is running; single-order checks run
 * separately in refreshOrderJob. Short messages go to notice until clearNotice resets it, and a
 * confirmed payment also emits on licenseRefreshNeeded.
 */
package com.ralneria.android.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import java.io.IOException

class MyOrdersViewModel(application: Application) : AndroidViewModel(application) {
    private val client = PromotionApiClient(application.applicationContext)

    private val stateFlow = MutableStateFlow(MyOrdersState())
    val state: StateFlow<MyOrdersState> = stateFlow.asStateFlow()

    /**
     * Holds at most one message, replaced by each new one; as a StateFlow it does not re-emit a
     * string equal to the current value, so clearNotice must run before the same text can show
     * again.
     */
    private val noticeFlow = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = noticeFlow.asStateFlow()

    /**
     * tryEmit never suspends: with no collector the signal is dropped, and with a slow collector
     * one signal is buffered while further ones are refused.
     */
    private val licenseRefreshNeededFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val licenseRefreshNeeded: SharedFlow<Unit> = licenseRefreshNeededFlow.asSharedFlow()

    private var loadJob: Job? = null
    private var refreshOrderJob: Job? = null
    /**
     * Set before the load starts, so a failed first load is not repeated by loadIfNeeded; retry is
     * the way back.
     */
    private var loadedOnce = false

    fun loadIfNeeded() {
        if (loadedOnce) {
            return
        }
        loadedOnce = true
        loadFirstPage()
    }

    fun selectFilter(filter: OrderStatusFilter) {
        if (stateFlow.value.filter == filter) {
            return
        }
        // Resetting to a fresh state empties items, so the following load takes the full-screen
        // initialLoading path instead of showing the old filter's orders.
        stateFlow.value = MyOrdersState(filter = filter)
        loadFirstPage()
    }

    fun refresh() {
        loadFirstPage(refreshing = true)
    }

    fun retry() {
        loadFirstPage()
    }

    private fun loadFirstPage(refreshing: Boolean = false) {
        // Only a full-screen load blocks a new one; refreshes keep initialLoading false, so a
        // later refresh cancels and restarts an earlier one.
        if (stateFlow.value.initialLoading) {
            return
        }
        // Assigning the launch to loadJob means a first-page load cancels any page request still
        // in flight, including a next-page load, since loadNextPage stores its job here too; its
        // loadingMore flag is cleared with it.
        loadJob?.cancel()
        val current = stateFlow.value
        stateFlow.value = current.copy(
            initialLoading = !refreshing && current.items.isEmpty(),
            refreshing = refreshing,
            loadingMore = false,
            initialError = null,
            loadMoreError = null
        )
        // The filter is read from the current state at request time, so a load started by
        // selectFilter uses the new filter.
        loadJob = viewModelScope.launch {
            try {
                val response = client.callWithRetry {
                    client.authenticatedApi.paymentOrders(
                        page = 1,
                        pageSize = PAGE_SIZE,
                        status = stateFlow.value.filter.statusQuery
                    )
                }
                // Page one replaces the whole list rather than merging with what was loaded
                // before.
                stateFlow.value = stateFlow.value.copy(
                    initialLoading = false,
                    refreshing = false,
                    items = response.items,
                    page = response.page,
                    totalCount = response.totalCount,
                    hasNextPage = response.hasNextPage,
                    initialError = null,
                    loadMoreError = null
                )
            } catch (error: PromotionApiException) {
                // For example, a 401 shows the re-login message, either full-screen or under the
                // list, depending on whether items were already loaded.
                firstPageFailure(friendlyMessage(error))
            } catch (_: IOException) {
                firstPageFailure("加载失败，请检查网络后重试。")
            } catch (_: SerializationException) {
                firstPageFailure("订单数据无法识别，请稍后重试。")
            }
        }
    }

    /**
     * With an empty list the failure becomes the full-screen initialError; otherwise items stay
     * and the message goes to loadMoreError, so loaded orders are not hidden by a failed
     * reload.
     */
    private fun firstPageFailure(message: String) {
        val current = stateFlow.value
        stateFlow.value = current.copy(
            initialLoading = false,
            refreshing = false,
            initialError = if (current.items.isEmpty()) message else null,
            loadMoreError = if (current.items.isEmpty()) null else message
        )
    }

    fun loadNextPage() {
        val snapshot = stateFlow.value
        // A next page is fetched only when no other load is running and the last response reported
        // more pages.
        if (snapshot.initialLoading || snapshot.refreshing || snapshot.loadingMore || !snapshot.hasNextPage) {
            return
        }
        stateFlow.value = snapshot.copy(loadingMore = true, loadMoreError = null)
        // Storing the job in loadJob lets a later first-page load cancel this append.
        loadJob = viewModelScope.launch {
            try {
                val response = client.callWithRetry {
                    client.authenticatedApi.paymentOrders(
                        page = snapshot.page + 1,
                        pageSize = PAGE_SIZE,
                        status = snapshot.filter.statusQuery
                    )
                }
                // Skip orders already in the list so shifted pages don't produce duplicates.
                val existingIds = stateFlow.value.items.mapTo(HashSet()) { it.orderId }
                // With A and B listed and a response of B and C, the list becomes A, B, C; repeats
                // inside one response are not removed.
                val appended = stateFlow.value.items + response.items.filterNot { it.orderId in existingIds }
                stateFlow.value = stateFlow.value.copy(
                    loadingMore = false,
                    items = appended,
                    page = response.page,
                    totalCount = response.totalCount,
                    hasNextPage = response.hasNextPage,
                    loadMoreError = null
                )
            } catch (error: PromotionApiException) {
                stateFlow.value = stateFlow.value.copy(
                    loadingMore = false,
                    loadMoreError = friendlyMessage(error)
                )
            } catch (_: IOException) {
                stateFlow.value = stateFlow.value.copy(
                    loadingMore = false,
                    loadMoreError = "加载失败，请重试。"
                )
            } catch (_: SerializationException) {
                stateFlow.value = stateFlow.value.copy(
                    loadingMore = false,
                    loadMoreError = "订单数据无法识别，请重试。"
                )
            }
        }
    }

    fun onOrderCountdownFinished() {
        // A finished countdown reloads page one as a refresh, so the orders stay visible while the
        // request runs.
        loadFirstPage(refreshing = true)
    }

    fun refreshOrderStatus(orderId: String) {
        // Only one order check runs at a time; taps during a check are ignored.
        if (refreshOrderJob?.isActive == true) {
            return
        }
        val item = stateFlow.value.items.firstOrNull { it.orderId == orderId } ?: return
        // Orders whose status is not Pending, in any letter case, are never checked again.
        if (!item.status.equals("Pending", ignoreCase = true)) {
            return
        }
        stateFlow.value = stateFlow.value.copy(refreshingOrderId = orderId)
        refreshOrderJob = viewModelScope.launch {
            try {
                val refreshed = client.call { client.authenticatedApi.paymentOrder(orderId) }
                val paid = refreshed.status.equals("Paid", ignoreCase = true)
                stateFlow.value = stateFlow.value.copy(
                    refreshingOrderId = null,
                    items = stateFlow.value.items.map { current ->
                        if (current.orderId == orderId) {
                            current.copy(
                                status = refreshed.status,
                                paidAt = refreshed.paidAt ?: current.paidAt,
                                expiresAt = refreshed.expiresAt.ifBlank { current.expiresAt }
                            )
                        } else {
                            current
                        }
                    }
                )
                if (paid) {
                    noticeFlow.value = "支付成功，权益已到账。"
                    // The state is updated before the signal, so collectors already see the order
                    // as paid.
                    licenseRefreshNeededFlow.tryEmit(Unit)
                } else {
                    noticeFlow.value = "暂未查询到支付结果，到账可能有几秒延迟，请稍候再试。"
                }
            } catch (error: PromotionApiException) {
                stateFlow.value = stateFlow.value.copy(refreshingOrderId = null)
                when (error.statusCode) {
                    // A 400 reply only triggers a refreshed first page, with no notice; every
                    // other code shows a message.
                    400 -> loadFirstPage(refreshing = true)
                    else -> noticeFlow.value = friendlyMessage(error)
                }
            } catch (_: IOException) {
                stateFlow.value = stateFlow.value.copy(refreshingOrderId = null)
                noticeFlow.value = "无法连接支付服务，请检查网络后重试。"
            } catch (_: SerializationException) {
                stateFlow.value = stateFlow.value.copy(refreshingOrderId = null)
                noticeFlow.value = "支付服务返回的数据无法识别。"
            }
        }
    }

    fun clearNotice() {
        noticeFlow.value = null
    }

    private companion object {
        /**
         * Used for both the first-page and the next-page request.
         */
        const val PAGE_SIZE = 20
    }
}

/**
 * Only 401 and 403 get fixed texts; every other status shows the exception's own message.
 */
internal fun friendlyMessage(error: PromotionApiException): String {
    return when (error.statusCode) {
        401 -> "登录状态已失效，请重新登录。"
        403 -> "账号当前不可用，请联系客服。"
        else -> error.message
    }
}
