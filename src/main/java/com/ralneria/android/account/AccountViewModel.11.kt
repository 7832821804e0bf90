package com.ralneria.android.account

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private var paymentPollingJob: Job? = null
    private var paymentResolvingJob: Job? = null
    private val serverClient: PromotionApiClient
    private val paymentSafetyPreferences: SharedPreferences
    private val serverStateFlow: MutableStateFlow<ServerAccountState>
    private val playbackNoticeFlow: MutableStateFlow<String?>
    private val activityRewardFlow: MutableStateFlow<ActivityDurationRewardNotice?>
    private val activityRewardShownIds: MutableSet<String>
    private val paymentOrderFlow: MutableStateFlow<PaymentOrder?>
    private val paymentBusyFlow: MutableStateFlow<Boolean>
    private val paymentUncertainFlow: MutableStateFlow<Boolean>
    private val uncertainPaymentProductFlow: MutableStateFlow<String?>
    private val uncertainPaymentStartedAtFlow: MutableStateFlow<Long>
    private val uncertainPaymentOrderIdFlow: MutableStateFlow<String?>
    private val paymentPaidFlow: MutableStateFlow<Boolean>
    private val paymentCheckingFlow: MutableStateFlow<Boolean>

    private fun resetActivityReward() {
        activityRewardFlow.value = null
        activityRewardShownIds.clear()
    }

    private suspend fun checkActivityDurationReward() {
        // Network, API and parse errors end the check silently; any other error is rethrown to the
        // caller.
        val unread = runCatching {
            serverClient.callWithRetry {
                serverClient.authenticatedApi.messages(unreadOnly = true)
            }.items.firstOrNull { message ->
                message.messageType.equals("ActivityDurationGranted", ignoreCase = true) &&
                    !message.isRead
            }
        }.getOrElse { error ->
            when (error) {
                is PromotionApiException, is IOException -> {
                    Log.w("AccountViewModel", "获取未读推广消息失败", error)
                    return
                }
                is SerializationException -> {
                    Log.w("AccountViewModel", "未读推广消息响应无法识别", error)
                    return
                }
                else -> throw error
            }
        } ?: return
        // Each message id surfaces at most once until resetActivityReward clears the set, even if
        // the server still reports it unread.
        if (!activityRewardShownIds.add(unread.id)) return
        activityRewardFlow.value = ActivityDurationRewardNotice(
            messageId = unread.id,
            title = unread.title.ifBlank { "活动时长到账" },
            body = unread.effectiveBody,
        )
    }

    fun dismissActivityReward() {
        // The notice is cleared before the mark-read call, so a failed call only logs; the id
        // stays in the shown set, so it does not reappear.
        val shown = activityRewardFlow.value ?: return
        activityRewardFlow.value = null
        viewModelScope.launch {
            runCatching {
                // The key is generated once per dismissal and reused for any resend inside call.
                val idempotencyKey = UUID.randomUUID().toString()
                serverClient.call {
                    serverClient.authenticatedApi.markRead(
                        id = shown.messageId,
                        idempotencyKey = idempotencyKey,
                    )
                }
            }.onFailure { error ->
                when (error) {
                    is PromotionApiException, is IOException ->
                        Log.w("AccountViewModel", "标记活动时长奖励消息已读失败", error)
                    is SerializationException ->
                        Log.w("AccountViewModel", "标记活动时长奖励消息已读响应无法识别", error)
                    else -> throw error
                }
            }
        }
    }

    private fun markSessionRefreshFailed() {
        serverStateFlow.value = serverStateFlow.value.copy(
            needsLogin = serverClient.tokenStore().read() != null,
            refreshing = false,
        )
    }

    private fun clearExpiredSession() {
        closePlaybackSession()
        paymentPollingJob?.cancel()
        paymentPollingJob = null
        paymentResolvingJob?.cancel()
        paymentResolvingJob = null
        serverClient.tokenStore().clear()
        // Fields are reset in order: the session is closed and payment jobs cancelled first, so no
        // job writes state after the token and flows are cleared.
        serverStateFlow.value = ServerAccountState()
        resetActivityReward()
        clearPaymentUncertain()
        paymentOrderFlow.value = null
        paymentPaidFlow.value = false
        paymentCheckingFlow.value = false
        paymentBusyFlow.value = false
        clearBalanceRechargeSafety()
    }

    private fun clearBalanceRechargeSafety() {
        // This clears every key in the file named by PREFERENCES_NAME, not just the three
        // uncertain-payment keys.
        getApplication<Application>().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    private fun markPaymentUncertain(
        product: String,
        startedAt: Long,
        orderId: String? = null,
    ) {
        // A blank product is ignored entirely, so no uncertain state is shown or persisted without
        // a product to recover.
        if (product.isBlank()) {
            return
        }
        paymentUncertainFlow.value = true
        uncertainPaymentProductFlow.value = product
        uncertainPaymentStartedAtFlow.value = startedAt
        // A missing order id keeps any id already recorded, both in memory and in preferences,
        // rather than erasing it.
        if (!orderId.isNullOrBlank()) {
            uncertainPaymentOrderIdFlow.value = orderId
        }
        paymentSafetyPreferences.edit().apply {
            putString("uncertain_product", product)
            putLong("uncertain_started_at", startedAt)
            if (!orderId.isNullOrBlank()) {
                putString("active_order_id", orderId)
            }
        }.apply()
    }

    private fun persistPaymentOrder(
        orderId: String,
        product: String,
        startedAt: Long,
    ) {
        // Unlike markPaymentUncertain, this does not set paymentUncertainFlow; it only records the
        // order for later recovery.
        uncertainPaymentOrderIdFlow.value = orderId
        paymentSafetyPreferences.edit()
            .putString("active_order_id", orderId)
            .putString("uncertain_product", product)
            .putLong("uncertain_started_at", startedAt)
            .apply()
    }

    private fun clearPaymentUncertain() {
        paymentUncertainFlow.value = false
        uncertainPaymentProductFlow.value = null
        // Zero means no start time is recorded.
        uncertainPaymentStartedAtFlow.value = 0L
        uncertainPaymentOrderIdFlow.value = null
        paymentSafetyPreferences.edit()
            .remove("uncertain_product")
            .remove("uncertain_started_at")
            .remove("active_order_id")
            .apply()
    }

    private fun setPlaybackNotice(message: String) {
        playbackNoticeFlow.value = message
    }

    private fun syncTimedRemainingSeconds(remainingSeconds: Long) {
        val state = serverStateFlow.value
        val license = state.license ?: return
        // Skipping an equal value avoids emitting an identical state to collectors.
        if (license.timedRemainingSeconds == remainingSeconds) return
        serverStateFlow.value = state.copy(
            license = license.copy(timedRemainingSeconds = remainingSeconds),
        )
    }

    private fun syncLicenseExpiresAt(expiresAt: String?, remainingTimeMode: String?) {
        // Only Calendar-mode licenses take a remote expiry; other modes or a blank value leave
        // state unchanged.
        if (expiresAt.isNullOrBlank() ||
            !remainingTimeMode.equals("Calendar", ignoreCase = true)
        ) {
            return
        }
        val state = serverStateFlow.value
        val license = state.license ?: return
        // A license with its own expiresAt or a permanent one keeps it; activityExpiresAt is
        // written only when it would change.
        if (!license.expiresAt.isNullOrBlank() || license.isPermanent || license.activityExpiresAt == expiresAt) {
            return
        }
        serverStateFlow.value = state.copy(
            license = license.copy(activityExpiresAt = expiresAt),
        )
    }

    companion object {

        private const val PREFERENCES_NAME = "balance_recharge_safety"
    }
}
