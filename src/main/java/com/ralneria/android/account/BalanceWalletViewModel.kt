/*
 * Keeps the wallet balance and a growing list of balance transactions in one state flow for the
 * page to observe. The balance and the first page are fetched together and replace what is shown,
 * and later pages are appended one at a time. One job slot holds the running load, so starting a
 * first-page load cancels whatever load ran before, including a load-more. Errors go to
 * initialError while the list is empty and to loadMoreError once rows are shown.
 */
package com.ralneria.android.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * The balance and its transactions, paged as MyOrdersViewModel pages the orders. The first page
 * loads when the view model is made.
 */
class BalanceWalletViewModel(application: Application) : AndroidViewModel(application) {
    private val client = PromotionApiClient(application.applicationContext)

    /**
     * Only this class writes the state, and every update copies the current value, so fields that
     * are not named keep their values.
     */
    private val stateFlow = MutableStateFlow(BalanceWalletState())
    val state: StateFlow<BalanceWalletState> = stateFlow.asStateFlow()

    /**
     * The last load launched; loadFirstPage cancels it before starting its own.
     */
    private var loadJob: Job? = null

    init {
        loadFirstPage()
    }

    fun refresh() {
        loadFirstPage(refreshing = true)
    }

    fun retry() {
        loadFirstPage()
    }

    /** Reloads the balance with the first page; loaded rows stay shown until the answer replaces them. */
    private fun loadFirstPage(refreshing: Boolean = false) {
        // A first load already in flight wins, while a running refresh or load-more is cancelled
        // and replaced instead.
        if (stateFlow.value.initialLoading) return
        loadJob?.cancel()
        val current = stateFlow.value
        // The full-screen spinner shows only for a load that is not a refresh and finds nothing
        // listed; with rows present, a retry reloads quietly behind them.
        stateFlow.value = current.copy(
            initialLoading = !refreshing && current.transactions.isEmpty(),
            refreshing = refreshing,
            loadingMore = false,
            initialError = null,
            loadMoreError = null,
        )
        loadJob = viewModelScope.launch {
            try {
                // Both requests run at once. If either throws, coroutineScope cancels the other
                // and rethrows, so the catches below see one failure and nothing is half-applied.
                val (balance, page) = coroutineScope {
                    val balance = async { client.callWithRetry { client.authenticatedApi.balance() } }
                    val page = async { client.callWithRetry { client.authenticatedApi.balanceTransactions(page = 1, pageSize = PAGE_SIZE) } }
                    balance.await() to page.await()
                }
                stateFlow.value = stateFlow.value.copy(
                    balance = balance,
                    transactions = page.items,
                    page = page.page,
                    totalCount = page.totalCount,
                    hasNextPage = page.hasNextPage,
                    initialLoading = false,
                    refreshing = false,
                )
            } catch (error: PromotionApiException) {
                firstPageFailure(friendlyMessage(error))
            } catch (_: IOException) {
                firstPageFailure("加载失败，请检查网络后重试。")
            } catch (_: SerializationException) {
                firstPageFailure("余额数据无法识别，请稍后重试。")
            }
        }
    }

    /**
     * With an empty list the message becomes the full-page error; with rows already shown it goes
     * to the bottom error instead, so the rows stay visible.
     */
    private fun firstPageFailure(message: String) {
        val current = stateFlow.value
        stateFlow.value = current.copy(
            initialLoading = false,
            refreshing = false,
            initialError = if (current.transactions.isEmpty()) message else null,
            loadMoreError = if (current.transactions.isEmpty()) null else message,
        )
    }

    /** Appends the next page, skipping rows already listed when pages have shifted. */
    fun loadNextPage() {
        val snapshot = stateFlow.value
        // Only one load runs at a time, and none runs once the server reports no further page.
        if (snapshot.initialLoading || snapshot.refreshing || snapshot.loadingMore || !snapshot.hasNextPage) return
        stateFlow.value = snapshot.copy(loadingMore = true, loadMoreError = null)
        loadJob = viewModelScope.launch {
            try {
                val page = client.callWithRetry {
                    // Asks for the page after the one last received, taken from the snapshot made
                    // before launch.
                    client.authenticatedApi.balanceTransactions(page = snapshot.page + 1, pageSize = PAGE_SIZE)
                }
                // New transactions can push rows down, so page 2 may repeat rows from page 1; with
                // ids 1..20 listed and page 2 returning 20..39, id 20 is dropped and 19 rows are
                // added.
                val existingIds = stateFlow.value.transactions.mapTo(HashSet()) { it.transactionId }
                stateFlow.value = stateFlow.value.copy(
                    loadingMore = false,
                    transactions = stateFlow.value.transactions + page.items.filterNot { it.transactionId in existingIds },
                    page = page.page,
                    totalCount = page.totalCount,
                    hasNextPage = page.hasNextPage,
                )
            } catch (error: PromotionApiException) {
                stateFlow.value = stateFlow.value.copy(loadingMore = false, loadMoreError = friendlyMessage(error))
            } catch (_: IOException) {
                stateFlow.value = stateFlow.value.copy(loadingMore = false, loadMoreError = "加载失败，请重试。")
            } catch (_: SerializationException) {
                stateFlow.value = stateFlow.value.copy(loadingMore = false, loadMoreError = "余额数据无法识别，请重试。")
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
