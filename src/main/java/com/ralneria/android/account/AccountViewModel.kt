/*
 * Drives the account screen: each public action checks its input, guards against running twice
 * with a busy flow, and launches server calls through serverClient in viewModelScope. Outcomes are
 * reported through noticeFlow, or through playbackNoticeFlow for playback. loadServerData rebuilds
 * the server state by fetching account, license, products and devices together and replacing
 * serverStateFlow in one step. Purchases start in beginPurchase, which either asks the UI for the
 * balance flow or calls purchasePlan. A payment whose outcome is unknown is saved in the
 * payment_safety preferences, and paymentUncertain then blocks new purchases until a final order
 * status is seen. authorizePlayback starts a playback session that a 30-second heartbeat loop
 * renews until logout, closePlaybackSession or a server refusal ends it.
 */
package com.ralneria.android.account

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.BuildConfig
import com.ralneria.android.promotion.HeartbeatResponse
import com.ralneria.android.promotion.LicenseSummary
import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.PlaybackSession
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import com.ralneria.android.promotion.RegistrationCodeSent
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * Holds the account screen's state in separate flows and runs server calls in viewModelScope, so a
 * call still in flight stops when the view model is cleared.
 *
 * Keeps the state of a payment whose outcome is unknown in shared preferences, so
 * duplicate-purchase protection survives process restarts until the backend reports a final order
 * status.
 *
 * 账户页状态：服务端账号注销、账户状态刷新、公告加载与忘记密码引导。
 */
class AccountViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Ticks passwordResetCodeRetryAfterFlow down once per second; startPasswordResetCodeCountdown
     * cancels it before replacing it, so at most one such countdown runs.
     */
    private var passwordResetCodeCountdownJob: Job? = null

    /**
     * Same countdown for registration codes, replaced in the same way by
     * startRegistrationCodeCountdown.
     */
    private var registrationCodeCountdownJob: Job? = null

    /**
     * Local settings come from here; the setters below write through it and then set a confirming
     * notice.
     */
    private val settingsRepository = AppSettingsRepository(application.applicationContext)
    /**
     * Internal visibility lets code in the same module use it. Every server request in this class
     * goes through its call or callWithRetry with a receiver lambda, and its token store decides
     * whether a session exists.
     */
    internal val serverClient = PromotionApiClient(application.applicationContext)
    /**
     * Holds the uncertain-payment keys and the generated installation id; it is read during
     * construction to restore the purchase guard.
     */
    private val paymentSafetyPreferences =
        application.getSharedPreferences("payment_safety", Context.MODE_PRIVATE)
    // A stored token marks the account as logged in and loading until the
    // first server refresh.
    private val hasStoredSession = serverClient.tokenStore().read() != null

    /**
     * Exposed straight from the repository, so changes made through the setters appear here
     * without this class copying them.
     */
    val state: StateFlow<AppSettingsState> = settingsRepository.state

    /**
     * Single notice slot for the screen; each action overwrites it, so only the latest outcome is
     * visible until clearNotice resets it to null.
     */
    private val noticeFlow = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = noticeFlow.asStateFlow()

    // One-shot value: cleared as soon as the UI consumes it.
    private val authNoticeActionFlow =
        MutableStateFlow<AuthNoticeAction?>(null)
    val authNoticeAction: StateFlow<AuthNoticeAction?> =
        authNoticeActionFlow.asStateFlow()

    /**
     * loadServerData replaces it wholesale, and logout, expired sessions and a missing token reset
     * it to the default ServerAccountState. The other writers copy it and change only
     * hasStoredSession, isRestoring or license.
     */
    private val serverStateFlow =
        MutableStateFlow(
            ServerAccountState(
                hasStoredSession = hasStoredSession,
                isRestoring = hasStoredSession
            )
        )
    val serverState: StateFlow<ServerAccountState> = serverStateFlow.asStateFlow()

    /**
     * Each refreshAnnouncement run puts it in the loading state and ends with either the
     * announcement content or an error text.
     */
    private val announcementStateFlow = MutableStateFlow(AnnouncementState())
    val announcementState: StateFlow<AnnouncementState> = announcementStateFlow.asStateFlow()

    /**
     * With one buffer slot, tryEmit from the heartbeat can hand the signal to a subscriber that is
     * not ready yet instead of failing. With no subscriber at all, the signal is dropped, because
     * nothing is replayed.
     */
    private val playbackAuthorizationLostFlow = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1
    )
    val playbackAuthorizationLost: SharedFlow<Unit> =
        playbackAuthorizationLostFlow.asSharedFlow()

    /**
     * Shared by login, registration and password reset confirmation, so only one of these runs at
     * a time.
     */
    private val serverLoginBusyFlow = MutableStateFlow(false)
    val serverLoginBusy: StateFlow<Boolean> = serverLoginBusyFlow.asStateFlow()

    /**
     * Blocks a second serverLogout while the first one is still revoking and clearing.
     */
    private val logoutBusyFlow = MutableStateFlow(false)
    val logoutBusy: StateFlow<Boolean> = logoutBusyFlow.asStateFlow()

    /**
     * Holds the id of the device being unbound and doubles as the busy flag: unbindDevice refuses
     * while it is non-null.
     */
    private val unbindDeviceIdFlow = MutableStateFlow<String?>(null)
    val unbindDeviceId: StateFlow<String?> = unbindDeviceIdFlow.asStateFlow()

    /**
     * Set for the whole authorizePlayback coroutine; the finally block clears it, including after
     * the early returns.
     */
    private val playbackAuthorizationBusyFlow = MutableStateFlow(false)
    val playbackAuthorizationBusy: StateFlow<Boolean> =
        playbackAuthorizationBusyFlow.asStateFlow()

    /**
     * Kept apart from noticeFlow for playback problems; authorizePlayback clears it at the start
     * of every attempt.
     */
    private val playbackNoticeFlow = MutableStateFlow<String?>(null)
    val playbackNotice: StateFlow<String?> = playbackNoticeFlow.asStateFlow()

    // Falls back to a random id when ANDROID_ID is missing or blank; the fallback is kept, so the
    // installation keeps one id.
    internal val installationId = Settings.Secure.getString(
        application.contentResolver,
        Settings.Secure.ANDROID_ID
    )?.takeIf { it.isNotBlank() } ?: paymentSafetyPreferences.getString(KEY_INSTALLATION_ID, null)
        ?: "android-${UUID.randomUUID()}".also { paymentSafetyPreferences.edit().putString(KEY_INSTALLATION_ID, it).apply() }

    /**
     * The server playback session in use; the heartbeat reads it on each tick and stops as soon as
     * it is null.
     */
    private val playbackSessionFlow =
        MutableStateFlow<PlaybackSession?>(null)
    val activePlaybackSession =
        playbackSessionFlow.asStateFlow()

    /**
     * True while the active session counts as activity duration, as decided by
     * isActivityDurationSession.
     */
    private val playbackSessionIsActivityFlow =
        MutableStateFlow(false)

    /**
     * Reward notice for an unread ActivityDurationGranted message; dismissActivityReward clears
     * it.
     */
    private val activityRewardFlow =
        MutableStateFlow<ActivityDurationRewardNotice?>(null)
    val activityReward =
        activityRewardFlow.asStateFlow()

    /**
     * Ids already shown by this view model, so a reload does not show the same reward twice;
     * resetActivityReward empties it on logout, on an expired session or when no token exists.
     */
    private val activityRewardShownIds = mutableSetOf<String>()

    val playbackSessionIsActivity =
        playbackSessionIsActivityFlow.asStateFlow()

    /**
     * True only while a refreshServer job runs; loadServerData calls made by other actions do not
     * set it.
     */
    private val serverRefreshBusyFlow = MutableStateFlow(false)
    val serverRefreshBusy: StateFlow<Boolean> = serverRefreshBusyFlow.asStateFlow()

    /**
     * The order currently shown; poll and refresh results replace it and keep the earlier payment
     * links when the new copy lacks them.
     */
    private val paymentOrderFlow = MutableStateFlow<PaymentOrder?>(null)
    val paymentOrder: StateFlow<PaymentOrder?> = paymentOrderFlow.asStateFlow()

    /**
     * True from the start of purchasePlan's coroutine until it ends, polling included;
     * purchasePlan and beginPurchase refuse new purchases while it is set.
     */
    private val paymentBusyFlow = MutableStateFlow(false)
    val paymentBusy: StateFlow<Boolean> = paymentBusyFlow.asStateFlow()

    // Restored from a saved uncertain product or active order id.
    private val paymentUncertainFlow =
        MutableStateFlow(
            paymentSafetyPreferences.getString(KEY_UNCERTAIN_PRODUCT, null) != null ||
                paymentSafetyPreferences.getString(KEY_ACTIVE_ORDER_ID, null) != null
        )
    /**
     * Blocks purchasePlan and beginPurchase while true; clearPaymentUncertain resets it when a
     * Paid, Failed, Cancelled or Expired status is seen, on logout and on an expired session.
     */
    val paymentUncertain: StateFlow<Boolean> = paymentUncertainFlow.asStateFlow()

    /**
     * Guards resolveUncertainPayment against running twice.
     */
    private val paymentResolvingFlow = MutableStateFlow(false)
    val paymentResolving: StateFlow<Boolean> = paymentResolvingFlow.asStateFlow()

    /**
     * Product code of the unresolved payment, loaded from preferences; markPaymentUncertain and
     * persistPaymentOrder write both this flow and the stored value.
     */
    private val uncertainPaymentProductFlow =
        MutableStateFlow(paymentSafetyPreferences.getString(KEY_UNCERTAIN_PRODUCT, null))

    /**
     * 0 means no start time is recorded: it is the default for a missing key and the value
     * clearPaymentUncertain resets to.
     */
    private val uncertainPaymentStartedAtFlow =
        MutableStateFlow(paymentSafetyPreferences.getLong(KEY_UNCERTAIN_STARTED_AT, 0L))

    /**
     * Null when no order id is known; resolveUncertainPayment then searches the order list instead
     * of fetching one order by id.
     */
    private val uncertainPaymentOrderIdFlow =
        MutableStateFlow(paymentSafetyPreferences.getString(KEY_ACTIVE_ORDER_ID, null))

    /**
     * Product code of the purchase started by purchasePlan; dismissPaymentOrder uses it to mark a
     * closed pending order as uncertain.
     */
    private val activePaymentProductFlow =
        MutableStateFlow<String?>(null)

    /**
     * True while beginPurchase waits for the recharge suggestion; it blocks a second purchase
     * start in the meantime.
     */
    private val purchaseRoutingBusyFlow =
        MutableStateFlow(false)
    val purchaseRoutingBusy =
        purchaseRoutingBusyFlow.asStateFlow()

    /**
     * Set when an order is seen as Paid; refreshPaymentOrderStatus stops querying once it is true,
     * and dismissPaymentOrder resets it.
     */
    private val paymentPaidFlow = MutableStateFlow(false)
    val paymentPaid: StateFlow<Boolean> = paymentPaidFlow.asStateFlow()

    /**
     * Guards refreshPaymentOrderStatus against overlapping queries.
     */
    private val paymentCheckingFlow =
        MutableStateFlow(false)
    val paymentChecking: StateFlow<Boolean> =
        paymentCheckingFlow.asStateFlow()

    /**
     * Asks the UI to start the balance flow instead of direct payment; beginPurchase ignores calls
     * while a request is pending, until consumeBalanceFlowRequest clears it.
     */
    private val balanceFlowRequestFlow =
        MutableStateFlow<BalanceFlowRequest?>(null)
    val balanceFlowRequest: StateFlow<BalanceFlowRequest?> =
        balanceFlowRequestFlow.asStateFlow()

    private val cardRedeemBusyFlow = MutableStateFlow(false)
    val cardRedeemBusy: StateFlow<Boolean> = cardRedeemBusyFlow.asStateFlow()

    private val freeTrialClaimBusyFlow = MutableStateFlow(false)
    val freeTrialClaimBusy: StateFlow<Boolean> = freeTrialClaimBusyFlow.asStateFlow()

    /**
     * Expiry of a claimed free trial in epoch milliseconds; null when the expiry is unknown,
     * nothing was claimed, or after logout.
     */
    private val freeTrialExpiresAtFlow = MutableStateFlow<Long?>(null)
    val freeTrialExpiresAt: StateFlow<Long?> = freeTrialExpiresAtFlow.asStateFlow()

    private val registrationCodeBusyFlow = MutableStateFlow(false)
    val registrationCodeBusy: StateFlow<Boolean> = registrationCodeBusyFlow.asStateFlow()

    /**
     * Seconds left before another registration code may be requested; sendRegistrationCode refuses
     * while this is above 0.
     */
    private val registrationCodeRetryAfterFlow = MutableStateFlow(0)
    val registrationCodeRetryAfter: StateFlow<Int> = registrationCodeRetryAfterFlow.asStateFlow()

    private val passwordResetCodeBusyFlow = MutableStateFlow(false)
    val passwordResetCodeBusy: StateFlow<Boolean> = passwordResetCodeBusyFlow.asStateFlow()

    /**
     * Same cooldown in seconds for password reset codes, checked by sendPasswordResetCode.
     */
    private val passwordResetCodeRetryAfterFlow = MutableStateFlow(0)
    val passwordResetCodeRetryAfter: StateFlow<Int> = passwordResetCodeRetryAfterFlow.asStateFlow()


    /**
     * startHeartbeat cancels this before launching a new loop, so at most one heartbeat runs.
     */
    private var heartbeatJob: Job? = null
    /**
     * The purchasePlan coroutine; dismissal, logout, an expired session or a Paid refresh cancel
     * it.
     */
    private var paymentPollingJob: Job? = null
    private var paymentResolvingJob: Job? = null
    /**
     * Non-null while a refresh runs; refreshServer skips when it is active, and the job nulls it
     * in its finally block.
     */
    private var serverRefreshJob: Job? = null

    /**
     * refreshAnnouncement skips while this job is active.
     */
    private var announcementJob: Job? = null

    /**
     * Epoch milliseconds of the last loadServerData that completed; the initial 0 makes the first
     * non-forced refresh always count as stale.
     */
    private var lastSuccessfulServerRefreshAt = 0L

    private companion object {
        /**
         * Name of the preferences file that clearBalanceRechargeSafety empties; it is a different
         * file from payment_safety, which holds the keys below.
         */
        const val PREFERENCES_NAME = "balance_recharge_safety"
        /**
         * Orders created up to five minutes before the recorded start time still count as matches
         * in resolveUncertainPayment.
         */
        const val UNCERTAIN_ORDER_MATCH_WINDOW_MS = 5 * 60 * 1000L
        const val PAYMENT_POLL_INTERVAL_MS = 3_000L
        /**
         * Keys in the payment_safety preferences; markPaymentUncertain, persistPaymentOrder and
         * clearPaymentUncertain write the same strings out literally, so a rename has to change
         * both places.
         */
        const val KEY_UNCERTAIN_PRODUCT = "uncertain_product"
        const val KEY_UNCERTAIN_STARTED_AT = "uncertain_started_at"
        const val KEY_ACTIVE_ORDER_ID = "active_order_id"
        /**
         * clearPaymentUncertain does not remove this key, so the generated id stays across
         * logouts.
         */
        const val KEY_INSTALLATION_ID = "installation_id"
        const val BALANCE_FLOW_MAX_DIRECT_AMOUNT = 1_000.0
        const val SERVER_DATA_FRESHNESS_MS = 5 * 60_000L
        const val TAG = "AccountViewModel"
    }

    /**
     * Placed after every property because Kotlin runs initializers and init blocks in declaration
     * order; earlier, refreshServer would reach flows and jobs that were not yet initialized.
     */
    init {
        if (hasStoredSession) {
            refreshServer()
        }
    }

    /**
     * Called by the UI once it has acted on the one-shot action.
     */
    fun consumeAuthNoticeAction() {
        authNoticeActionFlow.value = null
    }

    /**
     * Checked locally first: a blank current password, or a new one shorter than 8 or longer than
     * 128 characters, stops before any request; 7 characters fail and 8 pass.
     */
    fun changePassword(currentPassword: String, newPassword: String) {
        if (currentPassword.isBlank() || newPassword.length !in 8..128) {
            noticeFlow.value = "请输入当前密码和 8-128 位新密码。"
            return
        }
        viewModelScope.launch {
            try {
                serverClient.call { changePasswordRequest(currentPassword, newPassword) }
                noticeFlow.value = "密码修改成功。"
            } catch (error: PromotionApiException) {
                noticeFlow.value = "密码修改失败：${error.message}"
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，密码未修改。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别。"
            }
        }
    }

    /**
     * Blank ids are ignored, and so is any call while another unbind is running.
     */
    fun unbindDevice(deviceId: String) {
        if (deviceId.isBlank() || unbindDeviceIdFlow.value != null) return
        unbindDeviceIdFlow.value = deviceId
        viewModelScope.launch {
            try {
                serverClient.call { unbindDeviceRequest(deviceId) }
                // Reloads the server state so the device list no longer shows the device before
                // the success notice appears.
                loadServerData()
                noticeFlow.value = "设备已解绑。"
            } catch (error: PromotionApiException) {
                noticeFlow.value = "设备解绑失败：${error.message}"
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，设备未解绑。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别。"
            } finally {
                // Runs on every outcome, so the next unbind is allowed again.
                unbindDeviceIdFlow.value = null
            }
        }
    }

    /**
     * Checks run in this order: empty key, then login, then busy; the first two set a notice,
     * while the busy case returns silently.
     */
    fun redeemCard(cardKey: String) {
        val normalizedCardKey = cardKey.trim()
        if (normalizedCardKey.isBlank()) {
            noticeFlow.value = "请输入卡密。"
            return
        }
        if (!serverStateFlow.value.isAuthenticated) {
            noticeFlow.value = "请先登录服务端账号，再兑换卡密。"
            return
        }
        if (cardRedeemBusyFlow.value) return
        cardRedeemBusyFlow.value = true
        viewModelScope.launch {
            try {
                serverClient.call { redeemCardKey(normalizedCardKey) }
                loadServerData()
                noticeFlow.value = "卡密兑换成功，授权权益已刷新。"
            } catch (error: PromotionApiException) {
                noticeFlow.value = cardRedeemErrorMessage(error)
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，卡密未兑换。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别，卡密未兑换。"
            } finally {
                cardRedeemBusyFlow.value = false
            }
        }
    }

    // Creates a payment order, polls its status while it is pending and reports the outcome.
    fun purchasePlan(productCode: String, timedHours: Int?) {
        val server = serverStateFlow.value
        if (!server.isAuthenticated) {
            noticeFlow.value = "请先登录服务端账号，再创建支付订单。"
            return
        }
        // Refuses silently while an order is being created or polled, or while an earlier
        // payment's outcome is unknown; that outcome has to be resolved first.
        if (paymentBusyFlow.value || paymentUncertainFlow.value) return
        // Cancels any leftover polling coroutine before the new one replaces the field.
        paymentPollingJob?.cancel()
        paymentBusyFlow.value = true
        paymentUncertainFlow.value = false
        activePaymentProductFlow.value = productCode
        paymentPollingJob = viewModelScope.launch {
            // Taken before the request; it becomes the uncertain start time, and
            // resolveUncertainPayment accepts orders created from five minutes before it.
            val requestStartedAt = System.currentTimeMillis()
            try {
                val order = try {
                    serverClient.call { requestPaymentOrder(productCode, timedHours) }
                } catch (error: PromotionApiException) {
                    // A 5xx or 409 leaves open whether an order exists, so the guard is set; other
                    // codes, such as 400, count as a plain failure and allow an immediate retry.
                    if (error.statusCode >= 500 || error.statusCode == 409) {
                        markPaymentUncertain(productCode, requestStartedAt)
                        noticeFlow.value = "支付服务返回异常，暂时无法确认订单是否已创建。请先查询订单，避免重复支付。"
                    } else {
                        noticeFlow.value = "创建订单失败：${error.message}"
                    }
                    // return@launch still runs the outer finally block, which clears paymentBusy.
                    return@launch
                } catch (error: IOException) {
                    markPaymentUncertain(productCode, requestStartedAt)
                    noticeFlow.value = "支付请求超时，暂时无法确认订单是否已创建。请先查询订单，避免重复支付。"
                    return@launch
                } catch (error: SerializationException) {
                    markPaymentUncertain(productCode, requestStartedAt)
                    noticeFlow.value = "支付服务响应异常，暂时无法确认订单是否已创建。请先查询订单，避免重复支付。"
                    return@launch
                }
                // From here an order id exists; it is stored so that after a restart the guard
                // comes back and resolveUncertainPayment can fetch the order by id.
                paymentOrderFlow.value = order
                persistPaymentOrder(order.orderId, productCode, requestStartedAt)
                var next = order
                try {
                    if (next.status.equals("Pending", ignoreCase = true)) {
                        // Poll every 3 seconds, keeping the known payment links when the query omits them.
                        while (next.status.equals("Pending", ignoreCase = true)) {
                            delay(3_000L)
                            val queried = serverClient.call { fetchPaymentOrder(next) }
                            next = queried.copy(paymentUrl = queried.paymentUrl ?: next.paymentUrl, qrCodeUrl = queried.qrCodeUrl ?: next.qrCodeUrl)
                            paymentOrderFlow.value = next
                        }
                    }
                    // Any other final status, such as Failed or Expired, only produces a notice
                    // with the raw status text.
                    if (next.status.equals("Paid", ignoreCase = true)) {
                        paymentPaidFlow.value = true
                        loadServerData()
                        noticeFlow.value = "支付成功，授权权益已自动刷新。"
                    } else {
                        noticeFlow.value = "订单状态：${next.status}。"
                    }
                } catch (error: PromotionApiException) {
                    // A failure while polling leaves the order shown and its id stored, so
                    // refreshPaymentOrderStatus can query it again.
                    noticeFlow.value = "订单已创建，但查询状态失败：${error.message}"
                } catch (error: IOException) {
                    noticeFlow.value = "订单已创建，但暂时无法查询最新状态，请使用订单查询确认结果。"
                } catch (error: SerializationException) {
                    noticeFlow.value = "订单已创建，但支付状态响应无法识别，请稍后查询。"
                }
            } finally {
                // Clears busy on every path, including cancellation by dismissPaymentOrder or
                // logout, since finally also runs on cancellation.
                paymentBusyFlow.value = false
            }
        }
    }

    /**
     * 将后端状态明确分类：等待时刻保留订单，成功立即授权，失败或取消则清理重复购买保护。
     */
    fun resolveUncertainPayment() {
        // Does nothing unless a payment is uncertain and no resolution is already running.
        if (!paymentUncertainFlow.value || paymentResolvingFlow.value) return
        paymentResolvingFlow.value = true
        paymentResolvingJob = viewModelScope.launch {
            try {
                // The stored guard is read once at the start; the flows may change while the
                // requests below are suspended.
                val productId = uncertainPaymentProductFlow.value
                val startedAt = uncertainPaymentStartedAtFlow.value
                val orderId = uncertainPaymentOrderIdFlow.value
                // With no stored order id, the order is searched in fetchPaymentOrderPage's items,
                // and among the matches the one with the greatest createdAt string is fetched in
                // full; a stored id is fetched directly.
                val order = if (orderId.isNullOrBlank()) {
                    serverClient.call { fetchPaymentOrderPage() }.items
                        .asSequence()
                        .filter { it.productCode == productId }
                        // Only orders with a readable creation time close to the payment start count.
                        .filter { item ->
                            val createdAtMillis = runCatching { Instant.parse(item.createdAt).toEpochMilli() }.getOrNull()
                            // Example: with startedAt at 1,000,000 ms and a 300,000 ms window,
                            // orders created at 700,000 ms or later are kept; orders whose
                            // createdAt cannot be parsed are dropped.
                            createdAtMillis != null && createdAtMillis >= startedAt - UNCERTAIN_ORDER_MATCH_WINDOW_MS
                        }
                        .maxByOrNull { it.createdAt }
                        ?.let { item ->
                            serverClient.call { fetchCandidatePaymentOrder(item) }
                        }
                } else {
                    serverClient.call { fetchPaymentOrderById(orderId) }
                }
                // No match leaves the guard in place, so purchases stay blocked.
                if (order == null) {
                    noticeFlow.value = "暂未查到对应订单，系统仍保留防重复保护，请稍后再次查询。"
                    return@launch
                }
                paymentOrderFlow.value = order
                when {
                    order.status.equals("Paid", ignoreCase = true) -> {
                        clearPaymentUncertain()
                        paymentPaidFlow.value = true
                        loadServerData()
                        noticeFlow.value = "已确认支付成功，授权权益正在刷新。"
                    }
                    order.status.equals("Failed", ignoreCase = true) ||
                        order.status.equals("Cancelled", ignoreCase = true) ||
                        order.status.equals("Expired", ignoreCase = true) -> {
                        clearPaymentUncertain()
                        noticeFlow.value = "已确认上一笔订单未完成，可以重新购买。"
                    }
                    else -> {
                        // Any other status, such as Pending, keeps the guard and saves its product
                        // and start time again; a null product makes markPaymentUncertain do
                        // nothing, and paymentUncertain stays true either way.
                        markPaymentUncertain(productId.orEmpty(), startedAt)
                        noticeFlow.value = "已找到未确认订单，请继续使用该订单，避免重复支付。"
                    }
                }
            } catch (error: PromotionApiException) {
                // Errors leave the guard and the stored order untouched.
                noticeFlow.value = "订单查询失败：${error.message}"
            } catch (error: IOException) {
                noticeFlow.value = "无法连接订单服务，请稍后重试。"
            } catch (error: SerializationException) {
                noticeFlow.value = "订单服务返回的数据无法识别，请稍后重试。"
            } finally {
                paymentResolvingFlow.value = false
            }
        }
    }

    /**
     * Needs a shown order; it skips while a check is running or once payment is confirmed.
     */
    fun refreshPaymentOrderStatus() {
        val order = paymentOrderFlow.value ?: return
        if (paymentCheckingFlow.value || paymentPaidFlow.value) {
            return
        }

        paymentCheckingFlow.value = true
        viewModelScope.launch {
            try {
                val refreshed = serverClient.call { fetchPaymentOrderForRefresh(order) }
                // The refreshed order may omit the payment links; keep the ones already shown.
                val merged = refreshed.copy(
                    paymentUrl = refreshed.paymentUrl ?: order.paymentUrl,
                    qrCodeUrl = refreshed.qrCodeUrl ?: order.qrCodeUrl
                )
                paymentOrderFlow.value = merged
                if (merged.status.equals("Paid", ignoreCase = true)) {
                    clearPaymentUncertain()
                    // Stops purchasePlan's polling now that the outcome is known.
                    paymentPollingJob?.cancel()
                    paymentPaidFlow.value = true
                    loadServerData()
                    noticeFlow.value = "支付成功，授权权益已自动刷新。"
                } else {
                    // A result that is not yet Paid saves the guard again with its existing
                    // product and start time; when no guard is set, nothing is stored.
                    if (paymentUncertainFlow.value) {
                        markPaymentUncertain(
                            product = uncertainPaymentProductFlow.value.orEmpty(),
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
                paymentCheckingFlow.value = false
            }
        }
    }

    fun dismissPaymentOrder() {
        val currentOrder = paymentOrderFlow.value
        // For a null order, String?.equals on null compares the other side to null and gives
        // false; the explicit null check then smart-casts currentOrder. A null active product
        // becomes blank, and markPaymentUncertain then stores nothing.
        if (currentOrder?.status.equals("Pending", ignoreCase = true) && currentOrder != null) {
            // A pending order closed by the user is remembered as uncertain, backdated by five minutes.
            markPaymentUncertain(
                product = activePaymentProductFlow.value.orEmpty(),
                startedAt = System.currentTimeMillis() - 5 * 60_000L,
                orderId = currentOrder.orderId
            )
        }
        // Both payment coroutines are cancelled and every payment flag is reset; any uncertain
        // guard saved above or earlier stays in place.
        paymentPollingJob?.cancel()
        paymentPollingJob = null
        paymentResolvingJob?.cancel()
        paymentResolvingJob = null
        paymentBusyFlow.value = false
        paymentCheckingFlow.value = false
        paymentPaidFlow.value = false
        paymentOrderFlow.value = null
    }

    /**
     * Routes a purchase after checking login, a pending balance request, and the busy and
     * uncertain flags. It picks the balance flow or direct payment from knownAmount, or from the
     * server's recharge suggestion when no amount is known.
     */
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
        if (balanceFlowRequestFlow.value != null) {
            return
        }
        // Only the uncertain case explains itself with a notice; the busy cases return silently.
        if (purchaseRoutingBusyFlow.value || paymentBusyFlow.value || paymentUncertainFlow.value) {
            if (paymentUncertainFlow.value) {
                noticeFlow.value = "上一笔支付结果未确认，请先到订单页确认后再重试。"
            }
            return
        }

        // Example: knownAmount 1000.0 goes straight to purchasePlan, while 1000.01 becomes a
        // balance flow request.
        if (knownAmount != null) {
            // Amounts above 1000 go through the balance recharge flow instead of direct payment.
            if (knownAmount > 1000.0) {
                balanceFlowRequestFlow.value = BalanceFlowRequest(productCode, timedHours, productName)
            } else {
                purchasePlan(productCode, timedHours)
            }
            return
        }

        // No known amount, so the server is asked; a failed probe falls back to direct payment.
        purchaseRoutingBusyFlow.value = true
        viewModelScope.launch {
            try {
                val suggestion = try {
                    serverClient.callWithRetry { fetchRechargeSuggestion(productCode, timedHours) }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    Log.w("AccountViewModel", "充值建议探测失败，回退到直付流程", exception)
                    null
                }
                // Example: productAmount 1500 with maxRechargeAmount 1000 routes to the balance
                // flow; a null suggestion or equal amounts go to direct payment.
                val shouldRoute = suggestion != null && suggestion.productAmount > suggestion.maxRechargeAmount
                if (shouldRoute) {
                    balanceFlowRequestFlow.value = BalanceFlowRequest(productCode, timedHours, productName)
                } else {
                    // purchasePlan repeats its own login and busy checks; purchaseRoutingBusy is
                    // still true at this point, but purchasePlan does not read it.
                    purchasePlan(productCode, timedHours)
                }
            } finally {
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

    fun claimFreeTrial() {
        if (!serverStateFlow.value.isAuthenticated) {
            noticeFlow.value = "请先登录服务端账号。"
            return
        }
        // Proceeds when the account reports canClaimFreeTrial true or hasClaimedFreeTrial false;
        // with no account loaded, both sides are null and the claim is refused.
        if (serverStateFlow.value.account?.canClaimFreeTrial != true &&
            serverStateFlow.value.account?.hasClaimedFreeTrial != false
        ) {
            noticeFlow.value = "免费体验卡已领取或当前不可领取。"
            return
        }
        if (freeTrialClaimBusyFlow.value) {
            return
        }
        freeTrialClaimBusyFlow.value = true
        viewModelScope.launch {
            try {
                val summary = serverClient.call { claimFreeTrialRequest() }
                // An expiry time that cannot be parsed is treated as unknown
                freeTrialExpiresAtFlow.value = summary.expiresAt?.let {
                    runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
                }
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

    /**
     * A validation message from ServerAccountValidator stops the login before any request is made.
     */
    fun serverLogin(identifier: String, password: String) {
        ServerAccountValidator.validateLogin(identifier, password)?.let { message ->
            noticeFlow.value = message
            return
        }
        if (serverLoginBusyFlow.value) {
            return
        }
        serverLoginBusyFlow.value = true
        viewModelScope.launch {
            try {
                // The identifier is trimmed; the password is sent exactly as typed.
                val tokens = serverClient.call { loginTokens(identifier.trim(), password) }
                // Tokens are saved first, then loadServerData replaces the state with the loaded
                // account.
                serverClient.tokenStore().save(tokens)
                loadServerData()
            } catch (error: PromotionApiException) {
                // On failure, hasStoredSession is re-read from the token store and the restoring
                // state ends; the loaded account is kept.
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

    /**
     * The password is passed as its own confirmation, so the validator's match check always passes
     * here.
     */
    fun sendRegistrationCode(userName: String, email: String, password: String, referralCode: String) {
        val validationError = ServerAccountValidator.validateRegistration(
            userName = userName,
            email = email,
            password = password,
            confirmation = password
        )
        if (validationError != null) {
            noticeFlow.value = validationError
            return
        }
        // A running cooldown silently blocks resending.
        if (registrationCodeBusyFlow.value || registrationCodeRetryAfterFlow.value > 0) {
            return
        }
        registrationCodeBusyFlow.value = true
        // Clears any earlier one-shot action so a stale prompt is not shown for this attempt.
        authNoticeActionFlow.value = null
        viewModelScope.launch {
            try {
                val sent = serverClient.call {
                    sendRegistrationCodeRequest(
                        userName = userName,
                        email = email,
                        password = password,
                        referralCode = referralCode
                    )
                }
                startRegistrationCodeCountdown(sent)
                noticeFlow.value = "验证码已发送，请查收邮箱。"
            } catch (exception: PromotionApiException) {
                // An error may carry a retry-after value; a null or unparseable one gives 0 and
                // starts no countdown.
                startRegistrationCodeCountdown(exception.retryAfter)
                noticeFlow.value = registrationErrorMessage(exception)
                // Only this error code, matched case-insensitively on errorCode and not on the
                // message, produces the one-shot action.
                if (exception.errorCode.orEmpty().contains("EmailAlreadyRegistered", ignoreCase = true)) {
                    authNoticeActionFlow.value = AuthNoticeAction.EMAIL_ALREADY_REGISTERED
                }
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，验证码未发送。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别，验证码未发送。"
            } finally {
                registrationCodeBusyFlow.value = false
            }
        }
    }

    fun serverRegister(
        userName: String,
        email: String,
        password: String,
        code: String,
        referralCode: String = ""
    ) {
        val validationError = ServerAccountValidator.validateRegistration(
            userName = userName,
            email = email,
            password = password,
            confirmation = password
        )
        if (validationError != null) {
            noticeFlow.value = validationError
            return
        }
        if (code.trim().isEmpty()) {
            noticeFlow.value = "请先发送并填写邮箱验证码。"
            return
        }
        if (serverLoginBusyFlow.value) {
            return
        }
        serverLoginBusyFlow.value = true
        authNoticeActionFlow.value = null
        viewModelScope.launch {
            var success = false
            try {
                serverClient.call { serverRegisterResponse(email = email, code = code, referralCode = referralCode) }
                success = true
            } catch (exception: PromotionApiException) {
                startRegistrationCodeCountdown(exception.retryAfter)
                noticeFlow.value = registrationErrorMessage(exception)
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，注册未完成。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别。"
            } finally {
                // On success the busy flag is cleared below, right before logging in.
                if (!success) {
                    serverLoginBusyFlow.value = false
                }
            }
            if (success) {
                noticeFlow.value = "注册成功，正在登录…"
                serverLoginBusyFlow.value = false
                // serverLogin returns early while serverLoginBusy is true, which is why the flag
                // is cleared on the line before.
                serverLogin(userName, password)
            }
        }
    }

    fun sendPasswordResetCode(email: String) {
        val validationError = ServerAccountValidator.validateEmail(email)
        if (validationError != null) {
            noticeFlow.value = validationError
            return
        }
        // A running cooldown or request silently blocks resending.
        if (passwordResetCodeBusyFlow.value || passwordResetCodeRetryAfterFlow.value > 0) {
            return
        }
        passwordResetCodeBusyFlow.value = true
        viewModelScope.launch {
            try {
                val sent = serverClient.call { sendPasswordResetCodeRequest(email) }
                startPasswordResetCodeCountdown(sent)
                // The notice does not confirm whether the email is registered.
                noticeFlow.value = "如果该邮箱已注册，验证码将发送至你的邮箱。"
            } catch (exception: PromotionApiException) {
                startPasswordResetCodeCountdown(exception.retryAfter)
                noticeFlow.value = passwordResetErrorMessage(exception)
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，验证码未发送。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别，验证码未发送。"
            } finally {
                passwordResetCodeBusyFlow.value = false
            }
        }
    }

    /**
     * confirmation defaults to newPassword, so a caller that omits it always passes the match
     * check.
     */
    fun confirmPasswordReset(
        email: String,
        code: String,
        newPassword: String,
        confirmation: String = newPassword
    ) {
        ServerAccountValidator.validateEmail(email)?.let {
            noticeFlow.value = it
            return
        }
        if (code.trim().isEmpty()) {
            noticeFlow.value = "请输入邮箱验证码。"
            return
        }
        ServerAccountValidator.validatePassword(newPassword)?.let {
            noticeFlow.value = it
            return
        }
        if (newPassword != confirmation) {
            noticeFlow.value = "两次输入的密码不一致。"
            return
        }
        // Shares the login busy flag, so a reset cannot run during a login or a registration.
        if (serverLoginBusyFlow.value) return
        serverLoginBusyFlow.value = true
        viewModelScope.launch {
            try {
                serverClient.call { confirmPasswordResetRequest(email, code, newPassword) }
                noticeFlow.value = "密码重置成功，请使用新密码登录。"
            } catch (error: PromotionApiException) {
                noticeFlow.value = passwordResetErrorMessage(error)
            } catch (error: IOException) {
                noticeFlow.value = "无法连接授权服务，密码未重置。"
            } catch (error: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别，密码未重置。"
            } finally {
                serverLoginBusyFlow.value = false
            }
        }
    }

    private fun startRegistrationCodeCountdown(sent: RegistrationCodeSent) {
        startRegistrationCodeCountdown(sent.retryAfter)
    }

    /**
     * Cancels any running countdown first and starts a new one only for a positive value; with 60
     * the flow starts at 60 and reaches 0 after about 60 one-second steps.
     */
    private fun startRegistrationCodeCountdown(retryAfter: String?) {
        registrationCodeCountdownJob?.cancel()
        registrationCodeRetryAfterFlow.value = retryAfterSeconds(retryAfter)
        if (registrationCodeRetryAfterFlow.value <= 0) return
        registrationCodeCountdownJob = viewModelScope.launch {
            while (registrationCodeRetryAfterFlow.value > 0) {
                delay(1_000)
                registrationCodeRetryAfterFlow.value = (registrationCodeRetryAfterFlow.value - 1)
                    .coerceAtLeast(0)
            }
        }
    }

    private fun startPasswordResetCodeCountdown(sent: RegistrationCodeSent) {
        startPasswordResetCodeCountdown(sent.retryAfter)
    }

    private fun startPasswordResetCodeCountdown(retryAfter: String?) {
        passwordResetCodeCountdownJob?.cancel()
        passwordResetCodeRetryAfterFlow.value = retryAfterSeconds(retryAfter)
        if (passwordResetCodeRetryAfterFlow.value <= 0) return
        passwordResetCodeCountdownJob = viewModelScope.launch {
            while (passwordResetCodeRetryAfterFlow.value > 0) {
                delay(1_000)
                passwordResetCodeRetryAfterFlow.value = (passwordResetCodeRetryAfterFlow.value - 1)
                    .coerceAtLeast(0)
            }
        }
    }

    // Accepts either a number of seconds or an ISO-8601 instant; an instant is
    // turned into the seconds left until it, rounded up. Anything else gives 0.
    private fun retryAfterSeconds(value: String?): Int {
        // Example: "30" gives 30, "-5" gives 0, and numbers above Int.MAX_VALUE are capped. An
        // instant 1.5 s ahead gives (1500 + 999) / 1000 = 2. Null or blank text fails
        // Instant.parse and gives 0.
        val trimmed = value?.trim().orEmpty()
        trimmed.toLongOrNull()?.let {
            return it.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        }
        return try {
            val retryAt = Instant.parse(trimmed)
            val milliseconds = retryAt.toEpochMilli() - System.currentTimeMillis()
            if (milliseconds <= 0) 0 else ((milliseconds + 999) / 1_000)
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
        } catch (_: DateTimeParseException) {
            0
        }
    }

    /** 注销服务端账号：请求服务端吊销刷新令牌，并清除本机令牌、服务端状态与充值状态。 */
    public fun serverLogout() {
        // closePlaybackSession and the payment job cancellations run before the launch, so no
        // heartbeat or poll continues during logout.
        if (logoutBusyFlow.value) return
        logoutBusyFlow.value = true
        closePlaybackSession()
        paymentPollingJob?.cancel()
        paymentPollingJob = null
        paymentResolvingJob?.cancel()
        paymentResolvingJob = null
        viewModelScope.launch {
            // 服务端吊销尽量执行，失败不阻断本机令牌清理（仍应让用户视觉上退出）。
            val serverNotice: String? = try {
                val refreshToken = serverClient.tokenStore().read()?.refreshToken
                if (refreshToken != null) {
                    serverClient.call { logoutRequest(refreshToken) }
                }
                null
            } catch (error: PromotionApiException) {
                "服务端注销未完成（${error.message}），已清除本机服务端登录状态。"
            } catch (_: IOException) {
                "无法连接服务端，已清除本机服务端登录状态。"
            } catch (_: SerializationException) {
                "服务端注销响应无法识别，已清除本机服务端登录状态。"
            }
            try {
                // Local cleanup runs whatever the revoke outcome was, and the revoke's error text,
                // if there is one, becomes the final notice.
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

    /**
     * Forced refresh: ignores freshness and reloads whenever a token exists and no refresh is
     * running.
     */
    public fun refreshServer() {
        refreshServer(force = true)
    }

    /**
     * Skips the reload when the state is authenticated and the last successful load was less than
     * five minutes ago.
     */
    public fun refreshServerIfStale() {
        refreshServer(force = false)
    }

    public fun refreshAnnouncement() {
        // A running load is left alone; the state is reset to loading only when a new load starts.
        if (announcementJob?.isActive == true) return
        announcementStateFlow.value = AnnouncementState(isLoading = true)
        announcementJob = viewModelScope.launch {
            try {
                val announcement = serverClient.callWithRetry { fetchAnnouncement() }
                // An unpublished announcement gives a state with null content instead of an error.
                announcementStateFlow.value = AnnouncementState(
                    announcement = announcement.clientContent.takeIf { announcement.isPublished },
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
        val hasServerSession = serverClient.tokenStore().read() != null
        if (!hasServerSession) {
            // 无会话：保持匿名态、不请求。
            serverStateFlow.value = ServerAccountState()
            freeTrialExpiresAtFlow.value = null
            resetActivityReward()
            return
        }

        // Example: a non-forced call 4 minutes after the last success returns here; after 6
        // minutes, or while the state is not authenticated, it reloads.
        val isFresh = !force &&
            serverStateFlow.value.isAuthenticated &&
            System.currentTimeMillis() - lastSuccessfulServerRefreshAt < 5 * 60_000L
        if (isFresh) return
        // A running refresh wins, even over a forced call; no second job is started.
        if (serverRefreshJob?.isActive == true) return

        // isRestoring is true only while no account has been loaded yet; an existing account stays
        // in place during the refresh.
        serverStateFlow.value = serverStateFlow.value.copy(
            hasStoredSession = true,
            isRestoring = serverStateFlow.value.account == null,
        )
        serverRefreshBusyFlow.value = true
        serverRefreshJob = viewModelScope.launch {
            try {
                loadServerData()
            } catch (error: PromotionApiException) {
                // Error codes for an expired session drop the tokens and all payment state; other
                // server errors keep the token and only end the restoring state.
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

    fun authorizePlayback(onAuthorized: () -> Unit) {
        // Clears the previous playback notice before any check runs.
        playbackNoticeFlow.value = null
        if (!serverStateFlow.value.isAuthenticated) {
            setPlaybackNotice("\u8bf7\u5148\u767b\u5f55\u670d\u52a1\u7aef\u8d26\u53f7\uff0c\u64ad\u653e\u9700\u8981\u6709\u6548\u7684\u670d\u52a1\u7aef\u6388\u6743\u3002")
            return
        }
        if (playbackAuthorizationBusyFlow.value) {
            return
        }
        playbackAuthorizationBusyFlow.value = true
        viewModelScope.launch {
            try {
                // The license is refreshed first and stored in serverState, so eligibility is
                // judged on fresh data and the new license is kept even when playback is refused.
                val refreshedLicense = serverClient.callWithRetry { refreshLicense() }
                val state = serverStateFlow.value.copy(license = refreshedLicense)
                serverStateFlow.value = state
                val eligibilityMessage = playbackEligibilityMessage(state)
                if (eligibilityMessage != null) {
                    setPlaybackNotice(eligibilityMessage)
                    return@launch
                }
                // A session is started only after eligibility passes.
                val session = serverClient.call { startPlaybackSession(refreshedLicense) }
                if (!session.status.equals("Active", ignoreCase = true)) {
                    setPlaybackNotice(playbackSessionStatusMessage(session.status))
                    return@launch
                }
                // The session is stored before startHeartbeat because the heartbeat loop reads
                // playbackSessionFlow on each tick and stops when it finds null.
                playbackSessionIsActivityFlow.value = isActivityDurationSession(refreshedLicense, session)
                playbackSessionFlow.value = session
                syncLicenseExpiresAt(session.licenseExpiresAt, session.billingMode)
                startHeartbeat()
                playbackNoticeFlow.value = null
                // onAuthorized runs only after every check has passed and the heartbeat has
                // started; every other path sets a playback notice.
                onAuthorized()
            } catch (e: PromotionApiException) {
                setPlaybackNotice(playbackAuthorizationErrorMessage(e))
            } catch (e: IOException) {
                setPlaybackNotice("\u65e0\u6cd5\u8fde\u63a5\u6388\u6743\u670d\u52a1\uff0c\u672a\u5f00\u59cb\u89e3\u6790\uff1b\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002")
            } catch (e: SerializationException) {
                setPlaybackNotice("\u64ad\u653e\u6388\u6743\u54cd\u5e94\u65e0\u6cd5\u8bc6\u522b\uff0c\u672a\u5f00\u59cb\u89e3\u6790\uff1b\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002")
            } finally {
                playbackAuthorizationBusyFlow.value = false
            }
        }
    }

    /**
     * The heartbeat is cancelled and the local session cleared before the server call; with no
     * session, only the local flags are reset.
     */
    fun closePlaybackSession() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        playbackSessionIsActivityFlow.value = false
        val session = playbackSessionFlow.value ?: return
        playbackSessionFlow.value = null
        viewModelScope.launch {
            try {
                // Uses the captured session, because the flow is already null at this point.
                serverClient.call { closePlaybackSession(session) }
            } catch (e: IOException) {
                // Closing the session on the server is best effort.
            } catch (e: SerializationException) {
                // Closing the session on the server is best effort.
            }
        }
    }

    fun clearNotice() {
        noticeFlow.value = null
    }

    /**
     * coroutineScope waits for all four loads; if one throws, the others are cancelled and the
     * exception reaches the caller, leaving serverState and the freshness timestamp unchanged.
     */
    private suspend fun loadServerData() {
        // Account, license, products and devices are fetched in parallel.
        val loadedState = coroutineScope {
            val me = async { loadClientMe() }
            val license = async { loadLicense() }
            val products = async { loadPaymentProducts() }
            val devices = async { loadDevices() }
            ServerAccountState(me.await(), license.await(), products.await(), devices.await(), true)
        }
        // Set only after all four loads succeed; refreshServerIfStale measures freshness from this
        // value.
        lastSuccessfulServerRefreshAt = System.currentTimeMillis()
        serverStateFlow.value = loadedState
        // Runs after the new state is published; its server errors are only logged, so they never
        // fail the load, while unexpected exception types are rethrown.
        checkActivityDurationReward()
    }

    private fun resetActivityReward() {
        activityRewardFlow.value = null
        activityRewardShownIds.clear()
    }

    private suspend fun checkActivityDurationReward() {
        // Takes the first unread ActivityDurationGranted message. The return inside getOrElse
        // leaves the whole function after logging, and a null result returns as well.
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
        // Set.add returns false for an id already shown, so each reward appears at most once until
        // resetActivityReward runs.
        if (!activityRewardShownIds.add(unread.id)) return
        // A blank title is replaced by a default text; the body comes from effectiveBody.
        activityRewardFlow.value = ActivityDurationRewardNotice(
            messageId = unread.id,
            title = unread.title.ifBlank { "活动时长到账" },
            body = unread.effectiveBody,
        )
    }

    /**
     * The notice disappears at once; the message is marked read afterwards, and a failure there is
     * only logged, while the shown-id set still keeps it from coming back in this view model.
     */
    fun dismissActivityReward() {
        val shown = activityRewardFlow.value ?: return
        activityRewardFlow.value = null
        viewModelScope.launch {
            runCatching {
                // A new key is generated for each dismissal.
                val idempotencyKey = UUID.randomUUID().toString()
                serverClient.call { dismissActivityReward(shown, idempotencyKey) }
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

    /**
     * Keeps the loaded account and license, re-reads whether a token still exists, and ends the
     * restoring state.
     */
    private fun markSessionRefreshFailed() {
        serverStateFlow.value = serverStateFlow.value.copy(
            hasStoredSession = serverClient.tokenStore().read() != null,
            isRestoring = false,
        )
    }

    /**
     * Same local cleanup as serverLogout but without calling the server; callers set the notice
     * themselves.
     */
    private fun clearExpiredSession() {
        closePlaybackSession()
        paymentPollingJob?.cancel()
        paymentPollingJob = null
        paymentResolvingJob?.cancel()
        paymentResolvingJob = null
        serverClient.tokenStore().clear()
        serverStateFlow.value = ServerAccountState()
        resetActivityReward()
        clearPaymentUncertain()
        paymentOrderFlow.value = null
        paymentPaidFlow.value = false
        paymentCheckingFlow.value = false
        paymentBusyFlow.value = false
        clearBalanceRechargeSafety()
    }

    /**
     * Empties every entry of the file named by PREFERENCES_NAME; the uncertain-payment keys are
     * removed by clearPaymentUncertain instead.
     */
    private fun clearBalanceRechargeSafety() {
        getApplication<Application>().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    /**
     * A blank product makes this a no-op, so the stored guard stays as it was. A blank or null
     * orderId keeps the earlier id in both the flow and the preferences.
     */
    private fun markPaymentUncertain(
        product: String,
        startedAt: Long,
        orderId: String? = null,
    ) {
        if (product.isBlank()) {
            return
        }
        paymentUncertainFlow.value = true
        uncertainPaymentProductFlow.value = product
        uncertainPaymentStartedAtFlow.value = startedAt
        if (!orderId.isNullOrBlank()) {
            uncertainPaymentOrderIdFlow.value = orderId
        }
        // apply writes to disk asynchronously; until the next process start, the flows are what
        // the code reads.
        paymentSafetyPreferences.edit().apply {
            putString("uncertain_product", product)
            putLong("uncertain_started_at", startedAt)
            if (!orderId.isNullOrBlank()) {
                putString("active_order_id", orderId)
            }
        }.apply()
    }

    /**
     * Stores the order id with its product and start time but leaves paymentUncertain unchanged;
     * these keys turn the guard on only when the view model is next created.
     */
    private fun persistPaymentOrder(
        orderId: String,
        product: String,
        startedAt: Long,
    ) {
        uncertainPaymentOrderIdFlow.value = orderId
        paymentSafetyPreferences.edit()
            .putString("active_order_id", orderId)
            .putString("uncertain_product", product)
            .putLong("uncertain_started_at", startedAt)
            .apply()
    }

    /**
     * Resets the flows and removes all three keys together, so a restart does not bring the guard
     * back.
     */
    private fun clearPaymentUncertain() {
        paymentUncertainFlow.value = false
        uncertainPaymentProductFlow.value = null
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

    /**
     * Changes only the timed seconds of the current license; without a loaded license, or with the
     * same value, serverState stays as it is.
     */
    private fun syncTimedRemainingSeconds(remainingSeconds: Long) {
        val state = serverStateFlow.value
        val license = state.license ?: return
        if (license.timedRemainingSeconds == remainingSeconds) return
        serverStateFlow.value = state.copy(
            license = license.copy(timedRemainingSeconds = remainingSeconds),
        )
    }

    /**
     * Applies only to Calendar billing with a non-blank expiry, and only to a license that has no
     * expiresAt, is not permanent and does not already hold this activity expiry. Example: such a
     * license receiving a new Calendar expiry from a heartbeat stores it as activityExpiresAt.
     */
    private fun syncLicenseExpiresAt(expiresAt: String?, remainingTimeMode: String?) {
        if (expiresAt.isNullOrBlank() ||
            !remainingTimeMode.equals("Calendar", ignoreCase = true)
        ) {
            return
        }
        val state = serverStateFlow.value
        val license = state.license ?: return
        if (!license.expiresAt.isNullOrBlank() || license.isPermanent || license.activityExpiresAt == expiresAt) {
            return
        }
        serverStateFlow.value = state.copy(
            license = license.copy(activityExpiresAt = expiresAt),
        )
    }

    // Keeps the playback authorization alive every 30 s; stops once the session
    // is gone or the server no longer authorizes it.
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            var consecutiveFailures = 0
            while (true) {
                delay(30_000L)
                // Checked after each 30-second wait; closePlaybackSession or a lost authorization
                // sets the session to null, which ends the loop here.
                val session = playbackSessionFlow.value ?: return@launch
                try {
                    val response: HeartbeatResponse = serverClient.callWithRetry(2) {
                        startHeartbeatRequest(session)
                    }
                    // Any response resets the failure count, before the status is checked.
                    consecutiveFailures = 0
                    if (!response.status.equals("Active", ignoreCase = true)) {
                        setPlaybackNotice(playbackAuthorizationStatusMessage(response.status))
                        // Signals the UI to stop playback; the session is cleared after the
                        // signal.
                        playbackAuthorizationLostFlow.tryEmit(Unit)
                        playbackSessionFlow.value = null
                        playbackSessionIsActivityFlow.value = false
                        return@launch
                    }
                    // Keeps the session's other fields and replaces only the expiry times and
                    // remaining seconds from the response.
                    playbackSessionFlow.value = session.copy(
                        sessionExpiresAt = response.sessionExpiresAt,
                        licenseExpiresAt = response.licenseExpiresAt,
                        timedRemainingSeconds = response.timedRemainingSeconds
                    )
                    syncLicenseExpiresAt(response.licenseExpiresAt, response.billingMode)
                    syncTimedRemainingSeconds(response.timedRemainingSeconds)
                } catch (e: PromotionApiException) {
                    // A non-null message means the server refuses this session, so the loop ends;
                    // null means a passing error that only counts toward the warning.
                    val stopMessage = heartbeatAuthorizationFailure(e)
                    if (stopMessage != null) {
                        Log.w(
                            "AccountViewModel",
                            "播放授权心跳被服务端拒绝（${e.errorCode ?: e.statusCode}）"
                        )
                        // An expired login also clears the tokens and payment state, and its
                        // message goes to the general notice instead of the player notice.
                        if (isExpiredServerSession(e)) {
                            clearExpiredSession()
                            noticeFlow.value = stopMessage
                        } else {
                            setPlaybackNotice(stopMessage)
                        }
                        playbackAuthorizationLostFlow.tryEmit(Unit)
                        playbackSessionFlow.value = null
                        playbackSessionIsActivityFlow.value = false
                        return@launch
                    }
                    consecutiveFailures += 1
                    Log.w(
                        "AccountViewModel",
                        "播放授权心跳失败（连续 $consecutiveFailures 次）",
                        e
                    )
                    // Example: the first failure is only logged, the second in a row shows a
                    // warning, and a later success resets the count to 0.
                    if (consecutiveFailures >= 2) {
                        setPlaybackNotice("播放授权心跳失败，服务端可能会结束本次会话。")
                    }
                } catch (e: IOException) {
                    consecutiveFailures += 1
                    Log.w(
                        "AccountViewModel",
                        "播放授权心跳失败（连续 $consecutiveFailures 次）",
                        e
                    )
                    if (consecutiveFailures >= 2) {
                        setPlaybackNotice("播放授权心跳失败，服务端可能会结束本次会话。")
                    }
                } catch (e: SerializationException) {
                    // An unreadable response warns every time, but it neither counts as a failure
                    // nor resets the counter.
                    Log.w("AccountViewModel", "播放授权心跳响应无法识别", e)
                    setPlaybackNotice("播放授权心跳响应无法识别。")
                }
            }
        }
    }

    /**
     * Cancels the heartbeat and polling coroutines on clearing; the other jobs end with
     * viewModelScope.
     */
    override fun onCleared() {
        heartbeatJob?.cancel()
        paymentPollingJob?.cancel()
        super.onCleared()
    }
}

/**
 * Fallback for cardRedeemErrorMessage when no code or message text matched; maps known status
 * codes such as 409 to fixed texts and puts the status and message into the text for any other
 * code.
 */
private fun cardRedeemStatusMessage(error: PromotionApiException): String = when (error.statusCode) {
    409 -> "该卡密已兑换，不能重复使用。"
    404 -> "卡密不存在，请检查后重试。"
    401, 403 -> "登录已失效，请重新登录后再兑换卡密。"
    400 -> "卡密格式不正确，请重新输入。"
    else -> "兑换失败（HTTP ${error.statusCode}）：${error.message}"
}

@Serializable
private data class AlipaySubmitRequest(
    @SerialName("out_trade_no") val outTradeNo: String,
    val subject: String,
    val body: String,
    @SerialName("total_amount") val totalAmount: String,
    @SerialName("product_code") val productCode: String,
)


/**
 * errorCode substrings are checked case-insensitively in this order; a null code falls through to
 * the generic text.
 */
private fun freeTrialClaimErrorMessage(exception: PromotionApiException): String {
    return when {
        exception.errorCode?.contains("AlreadyClaimed", ignoreCase = true) == true -> "免费体验卡已领取过，不能重复领取。"
        exception.errorCode?.contains("NotEligible", ignoreCase = true) == true -> "当前账号暂不满足免费体验条件。"
        exception.errorCode?.contains("Revoked", ignoreCase = true) == true -> "当前账号授权已失效，请重新登录后重试。"
        else -> "免费体验领取失败，请稍后重试。"
    }
}

/**
 * True only when errorCode contains one of the three markers, compared case-insensitively; a null
 * errorCode gives false.
 */
fun isExpiredServerSession(statusCode: Int, errorCode: String? = null): Boolean {
    return errorCode?.contains("InvalidRefreshToken", ignoreCase = true) == true ||
        errorCode?.contains("AccountInactive", ignoreCase = true) == true ||
        errorCode?.contains("UserRevoked", ignoreCase = true) == true
}

fun isExpiredServerSession(exception: PromotionApiException): Boolean {
    return isExpiredServerSession(exception.statusCode, exception.errorCode)
}

/**
 * Example: expiresAt null, not permanent and 120 seconds left gives true; 0 seconds or any
 * expiresAt gives false.
 */
fun shouldUseTimedLicense(license: LicenseSummary): Boolean {
    return license.expiresAt == null &&
            !license.isPermanent &&
            license.timedRemainingSeconds > 0
}

/**
 * Decides the activity flag in authorizePlayback: a non-permanent license without its own expiry,
 * whose session is billed as Calendar and carries an expiry.
 */
fun isActivityDurationSession(license: LicenseSummary, session: PlaybackSession): Boolean {
    return license.expiresAt.isNullOrBlank() &&
            !license.isPermanent &&
            session.billingMode.equals("Calendar", ignoreCase = true) &&
            !session.licenseExpiresAt.isNullOrBlank()
}

/**
 * Checks run in order and the first match wins; a valid license returns null, which
 * authorizePlayback treats as eligible.
 */
fun playbackEligibilityMessage(state: ServerAccountState): String? {
    if (!state.isAuthenticated) return "请先登录服务端账号，播放需要有效的服务端授权。"
    val license = state.license ?: return "尚未获取会员权益，请先打开“会员套餐”开通播放授权。"
    if (license.isValid) return null

    // Lowercased so that a status such as Expired matches "expire".
    val status = license.status.lowercase()
    // Example: a non-permanent license with expiresAt null and activityExpiresAt set gets the
    // activity message even if its status says expired, because this check comes first.
    if (!license.isPermanent && license.expiresAt == null && !license.activityExpiresAt.isNullOrBlank()) {
        return "活动时长已结束，开通会员或兑换时长后即可继续播放。"
    }
    // Also covers a license that has an expiresAt but no remaining seconds.
    if (status.contains("expire") || status.contains("到期") || (!license.expiresAt.isNullOrBlank() && license.timedRemainingSeconds <= 0)) {
        return "有效期已至，请续费或选择其他有效套餐后再播放。"
    }
    // Any non-permanent license without expiresAt ends here if no earlier check matched.
    if (status.contains("timed") || status.contains("duration") || status.contains("时长") || (!license.isPermanent && license.expiresAt == null)) {
        return "剩余时长已用完，请先兑换播放时长后再播放。"
    }
    return "当前账号没有可用播放权限，请先开通有效会员套餐。"
}

/**
 * Timed wording is checked before expiry, so a status containing both, such as TimedExpired, gets
 * the timed message; anything else gets the generic text.
 */
fun playbackAuthorizationStatusMessage(status: String): String {
    val normalized = status
    return when {
        normalized.contains("timed", ignoreCase = true) ||
            normalized.contains("duration", ignoreCase = true) ||
            normalized.contains("时长") -> "本次播放已暂停，播放时长已用完。兑换时长后即可继续播放。"
        normalized.contains("expire", ignoreCase = true) ||
            normalized.contains("到期") -> "本次播放已暂停，会员授权已到期。续费后即可继续播放。"
        else -> "本次播放已暂停，播放权益需要更新。刷新权益后即可继续播放。"
    }
}

/**
 * Null means the error is not a final refusal, and the heartbeat keeps trying. LicenseExpired is
 * split by whether the message mentions timed.
 */
fun heartbeatAuthorizationFailure(exception: PromotionApiException): String? {
    if (isExpiredServerSession(exception)) {
        return "服务端登录状态已失效，请重新登录。"
    }
    return when {
        exception.errorCode.orEmpty().contains("InvalidPlaybackSession", ignoreCase = true) ->
            "播放会话已结束，请重新开始播放。"
        exception.errorCode.orEmpty().contains("LicenseRevoked", ignoreCase = true) ->
            "播放授权已失效，请检查会员权益后重新播放。"
        exception.errorCode.orEmpty().contains("LicenseExpired", ignoreCase = true) -> {
            if (exception.message.orEmpty().contains("timed", ignoreCase = true)) {
                "播放时长已用完，兑换时长后即可继续播放。"
            } else {
                "播放授权已到期，续费后即可继续播放。"
            }
        }
        else -> null
    }
}

/**
 * Statuses from starting a session use the same wording as heartbeat statuses.
 */
private fun playbackSessionStatusMessage(status: String): String {
    return playbackAuthorizationStatusMessage(status)
}

/**
 * Order: a 401 first, then card codes or message markers, then the status-code fallback; a 409
 * whose code contains AlreadyRedeemed matches the second text branch before the fallback is
 * reached.
 */
private fun cardRedeemErrorMessage(exception: PromotionApiException): String {
    val code = exception.errorCode.orEmpty()
    val message = exception.message
    return when {
        exception.statusCode == 401 -> "登录状态已失效，请重新登录后再兑换卡密。"
        code.contains("invalidcard", ignoreCase = true) ||
            message.contains("invalid card", ignoreCase = true) ||
            message.contains("卡密无效") -> "卡密无效或不可用，请检查卡密后重试。"
        code.contains("alreadyredeemed", ignoreCase = true) ||
            message.contains("already redeemed", ignoreCase = true) ||
            message.contains("已经兑换") -> "这张卡密已经兑换过了，不能重复使用。"
        code.contains("cardrevoked", ignoreCase = true) ||
            message.contains("revoked", ignoreCase = true) ||
            message.contains("已被撤销") -> "这张卡密已被撤销，无法兑换。"
        else -> cardRedeemStatusMessage(exception)
    }
}

/**
 * The first matching group wins; an error that matches nothing returns the server message
 * unchanged.
 */
fun registrationErrorMessage(exception: PromotionApiException): String? {
    val code = exception.errorCode.orEmpty()
    val message = exception.message
    return when {
        code.contains("EmailAlreadyRegistered", ignoreCase = true) ||
            code.contains("EmailAlready", ignoreCase = true) ||
            code.contains("EmailExists", ignoreCase = true) ||
            message.contains("email already", ignoreCase = true) ||
            message.contains("邮箱已注册") -> "该邮箱已注册，请直接登录或使用其他邮箱。"
        code.contains("UserNameAlreadyExists", ignoreCase = true) ||
            code.contains("UserNameAlready", ignoreCase = true) ||
            code.contains("UsernameExists", ignoreCase = true) ||
            code.contains("UserAlreadyExists", ignoreCase = true) ||
            message.contains("username already", ignoreCase = true) ||
            message.contains("用户名已存在") -> "该用户名已被使用，请更换用户名。"
        code.contains("PasswordPolicy", ignoreCase = true) -> "密码不符合要求：需 8-128 位，并同时包含字母和数字。"
        code.contains("InvalidRegistrationCode", ignoreCase = true) -> "验证码错误或已过期，请重新输入或重新获取验证码。"
        // A 429 status counts as a cooldown even without a matching code.
        code.contains("RegistrationCodeCooldown", ignoreCase = true) ||
            code.contains("TooMany", ignoreCase = true) ||
            code.contains("RateLimit", ignoreCase = true) ||
            exception.statusCode == 429 -> "验证码发送过于频繁，请稍后再试。"
        code.contains("EmailSend", ignoreCase = true) ||
            code.contains("Mail", ignoreCase = true) ||
            message.contains("邮件发送", ignoreCase = true) ||
            message.contains("email service", ignoreCase = true) -> "邮件暂时发送失败，请稍后重试。"
        else -> message
    }
}

/**
 * Codes are matched case-insensitively; a 429 status alone also selects the cooldown text.
 */
fun passwordResetErrorMessage(exception: PromotionApiException): String? {
    val code = exception.errorCode.orEmpty()
    return when {
        code.contains("InvalidPasswordResetCode", ignoreCase = true) -> "验证码错误或已过期，请重新输入或重新获取验证码。"
        code.contains("PasswordResetCodeCooldown", ignoreCase = true) || exception.statusCode == 429 -> "验证码发送过于频繁，请按倒计时稍后再试。"
        code.contains("PasswordPolicy", ignoreCase = true) -> "密码不符合要求：需 8-128 位，并同时包含字母和数字。"
        else -> exception.message
    }
}

/**
 * Status 401 or 403 alone selects the credential or the inactive-account text, whatever the code
 * says.
 */
fun loginErrorMessage(exception: PromotionApiException): String? {
    val code = exception.errorCode.orEmpty()
    return when {
        code.contains("InvalidCredentials", ignoreCase = true) ||
            exception.statusCode == 401 -> "用户名或密码错误，请重新输入。"
        code.contains("AccountInactive", ignoreCase = true) ||
            exception.statusCode == 403 -> "账号已停用，无法登录，请联系客服。"
        else -> exception.message
    }
}

/**
 * Status codes are checked before message keywords, and keyword order matters: a message
 * containing both "expire" and "license" gets the expiry text.
 */
private fun playbackAuthorizationErrorMessage(exception: PromotionApiException): String {
    val message = exception.message.orEmpty()
    return when {
        exception.statusCode == 401 -> "登录状态已失效，未开始解析；请重新登录后再试。"
        exception.statusCode == 403 -> "当前账号没有播放权限，未开始解析；请检查会员权益。"
        message.contains("expire", ignoreCase = true) ||
            message.contains("到期") -> "播放授权已到期，未开始解析；请续费或选择其他有效套餐。"
        message.contains("timed", ignoreCase = true) ||
            message.contains("duration", ignoreCase = true) ||
            message.contains("时长") -> "播放时长不足，未开始解析；请先兑换播放时长。"
        message.contains("device", ignoreCase = true) ||
            message.contains("设备") -> "设备授权数量已达上限，未开始解析；请先解绑其他设备。"
        message.contains("permission", ignoreCase = true) ||
            message.contains("license", ignoreCase = true) ||
            message.contains("授权") -> "当前账号没有播放权限，未开始解析；请检查会员权益。"
        else -> "无法创建播放授权，未开始解析：$message"
    }
}
