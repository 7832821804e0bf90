/*
 * Drives the promotion screen through three StateFlows: the screen state, a busy flag and a
 * one-line notice. Every login, logout, refresh and mutation first passes beginOperation, so only
 * one of them runs at a time, and each one clears the busy flag in a finally block. Mutations
 * check their input locally and then go through runMutation and performMutation, which call the
 * server and reload everything with loadData. loadData fetches the overview and the partnership
 * first, works out commissionEnabled, and then loads the remaining sections in parallel. Sections
 * that come back as OptionalResult add a warning instead of failing the whole load.
 */
package com.ralneria.android.promotion

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * 所有 mutation 经过同一忙碌门禁，避免短时间内重复提交积分兑换或提现申请。
 */
class PromotionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Internal so the extension functions in the sibling files can reach client.authenticatedApi
     * and the token store.
     */
    internal val client = PromotionApiClient(application.applicationContext)
    /**
     * Starts as SignedOut. It is internal because performMutation writes it from outside the
     * class.
     */
    internal val mutableState = MutableStateFlow<PromotionState>(PromotionState.SignedOut)
    val state: StateFlow<PromotionState> = mutableState.asStateFlow()

    /**
     * True while an operation is running. beginOperation refuses to start another one, and the
     * show* methods leave the state alone while it is set.
     */
    internal val mutableBusy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = mutableBusy.asStateFlow()

    /**
     * Holds a single message, and null means nothing to show. beginOperation and clearNotice reset
     * it.
     */
    internal val mutableNotice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = mutableNotice.asStateFlow()

    fun login(userName: String, password: String) {
        // Only the user name is trimmed. The password is checked and sent as typed.
        val name = userName.trim()
        if (name.isEmpty() || password.isEmpty()) {
            mutableNotice.value = "请输入用户名和密码。"
            return
        }
        if (!beginOperation()) return
        viewModelScope.launch {
            try {
                val pair = client.call { requestTokens(name, password) }
                // Tokens are saved before loadData runs. loadData catches API, network and parse
                // errors itself, so the catches below only see failures from requestTokens or from
                // saving.
                client.tokenStore().save(pair)
                loadData()
            } catch (exception: PromotionApiException) {
                mutableState.value = PromotionState.Error(friendlyError(exception))
            } catch (_: IOException) {
                mutableState.value = PromotionState.Error("无法连接授权服务，请检查网络后重试。")
            } catch (_: SerializationException) {
                mutableState.value = PromotionState.Error("服务器返回的数据无法识别，请稍后重试。")
            } finally {
                // Running in finally means the gate reopens even when the coroutine is cancelled.
                mutableBusy.value = false
            }
        }
    }

    fun logout() {
        if (!beginOperation()) return
        viewModelScope.launch {
            var logoutNotice = "已退出登录。"
            try {
                // The server logout is attempted only when a refresh token is stored.
                client.tokenStore().read()?.refreshToken?.let { refreshToken ->
                    client.call { logoutRemote(refreshToken) }
                }
            } catch (_: IOException) {
                // After a network or parse failure the local sign-out still happens, and only the
                // notice changes.
                logoutNotice = "已清除本机登录状态，但服务器登出请求未完成。"
            } catch (_: SerializationException) {
                logoutNotice = "已清除本机登录状态，但服务器登出请求未完成。"
            } finally {
                // The local tokens are cleared and the state reset whatever the server call did.
                client.tokenStore().clear()
                mutableState.value = PromotionState.SignedOut
                mutableNotice.value = logoutNotice
                mutableBusy.value = false
            }
        }
    }

    fun refresh() {
        refresh(force = true)
    }

    /** 数据已就绪且仍在有效期内时跳过刷新。 */
    fun refreshIfStale() {
        refresh(force = false)
    }

    private fun refresh(force: Boolean) {
        // With no stored tokens the method shows the login screen without touching the network.
        if (client.tokenStore().read() == null) {
            mutableState.value = PromotionState.SignedOut
            return
        }
        // For example, if the data is Ready and the last success was 120 000 ms ago, that is under
        // the 300 000 ms limit and the refresh is skipped. When force is true this check is
        // bypassed.
        if (!force && mutableState.value is PromotionState.Ready &&
            System.currentTimeMillis() - lastSuccessfulRefreshAt < DATA_FRESHNESS_MS
        ) return
        if (!beginOperation()) return
        viewModelScope.launch {
            try {
                // loadData turns its own failures into state or a notice, so this only needs to
                // reset the busy flag.
                loadData()
            } finally {
                mutableBusy.value = false
            }
        }
    }

    /** 上报分享开始事件；失败只记录日志，不占用忙碌状态。 */
    fun recordShareStarted() {
        // Not gated by beginOperation, so this can run at the same time as a refresh or a
        // mutation.
        viewModelScope.launch {
            try {
                client.call { sendShareStarted() }
            } catch (exception: PromotionApiException) {
                Log.w(TAG, "Unable to record share_started analytics.", exception)
            } catch (exception: IOException) {
                Log.w(TAG, "Unable to record share_started analytics.", exception)
            } catch (exception: SerializationException) {
                Log.w(TAG, "Unable to record share_started analytics.", exception)
            }
        }
    }

    fun completeFirstShare() {
        runMutation("完成分享") {
            // Each call generates a fresh request id, so repeated taps send different keys.
            val requestId = UUID.randomUUID().toString()
            val task = client.call { CompleteFirstShareTask(this@PromotionViewModel, requestId)() }
            // The status is compared case-insensitively with "Completed". Any other status is
            // shown to the user as it came from the server.
            mutableNotice.value = if (task.status.equals("Completed", ignoreCase = true)) {
                "分享已完成，已领取 ${task.rewardPoints} 积分。"
            } else {
                "分享任务已更新：${task.status}"
            }
        }
    }

    fun redeemPoints(points: Int) {
        // Does nothing, with no notice, unless the data is Ready.
        val ready = mutableState.value as? PromotionState.Ready ?: return
        val unit = ready.data.points.pointsPerTimedHour
        // Example: with a unit of 100 and a balance of 350, 300 passes, 250 fails because 250 %
        // 100 = 50, and 400 fails because it exceeds the balance. A unit of 0 or less rejects
        // every amount before the modulo is evaluated.
        if (points <= 0 || points > ready.data.points.balance || unit <= 0 || points % unit != 0) {
            mutableNotice.value = "请输入余额以内且为 $unit 的整数倍的积分。"
            return
        }
        runMutation("兑换积分") {
            val requestId = UUID.randomUUID().toString()
            val result = client.call { redeemPointsResult(requestId, points) }
            mutableNotice.value =
                "已兑换 ${result.points} 积分，获得 ${formatDuration(result.grantedSeconds)}，剩余 ${result.pointsBalance} 积分。"
        }
    }

    fun submitRealName(legalName: String, identityNumber: String) {
        val name = legalName.trim()
        val id = identityNumber.trim()
        // Both lengths are measured after trimming, and the trimmed values are what gets sent.
        if (name.length < 2 || id.length < 6) {
            mutableNotice.value = "请填写至少 2 个字符的姓名和至少 6 个字符的证件号码。"
            return
        }
        runMutation("提交实名认证") {
            val requestId = UUID.randomUUID().toString()
            client.call { submitRealNameVerification(name, id, requestId) }
            mutableNotice.value = "实名认证资料已提交，请等待审核。"
        }
    }

    fun createWithdrawal(amount: Double, channel: String, account: String) {
        // Does nothing, with no notice, unless the data is Ready.
        val ready = mutableState.value as? PromotionState.Ready ?: return
        val commission = ready.data.commission
        // A null status counts as not approved, because none of the accepted words equals null.
        if (!isApprovedStatus(commission.realNameStatus)) {
            mutableNotice.value = "提现前请先完成实名认证，注册和登录不需要实名。"
            return
        }
        // Example: with a minimum of 50 and 200 available, 30 and 250 fail, and so does 100 with a
        // blank channel. Only the account length is checked after trimming.
        if (amount < commission.minimumWithdrawalAmount || amount > commission.availableBalance ||
            channel.isBlank() || account.trim().length < 3
        ) {
            mutableNotice.value = "请填写达到最低金额且不超过可提现余额的提现信息。"
            return
        }
        runMutation("提交提现申请") {
            val requestId = UUID.randomUUID().toString()
            client.call { CreateWithdrawal(this@PromotionViewModel, amount, channel, account, requestId)() }
            mutableNotice.value = "提现申请已提交，可在提现记录中查看进度。"
        }
    }

    fun submitPartnership(
        resourceType: String,
        resourceScale: String,
        promotionExperience: String,
        expectedMonthlyReferrals: Int?,
        contactName: String,
        contactInformation: String,
    ) {
        // Checked on trimmed values. submitPartnershipApplication trims again and sends an empty
        // scale or experience as null.
        if (resourceType.trim().length < 2 || contactName.trim().isEmpty() || contactInformation.trim().length < 3) {
            mutableNotice.value = "请完整填写资源类型、联系人和联系方式。"
            return
        }
        runMutation("提交合作伙伴申请") {
            val requestId = UUID.randomUUID().toString()
            val application = client.call {
                submitPartnershipApplication(
                    resourceType = resourceType.trim(),
                    resourceScale = resourceScale.trim(),
                    promotionExperience = promotionExperience.trim(),
                    expectedMonthlyReferrals = expectedMonthlyReferrals,
                    contactName = contactName.trim(),
                    contactInformation = contactInformation.trim(),
                    idempotencyKey = requestId,
                )
            }
            // Statuses missing from partnershipStatusLabel are shown as "状态未知".
            mutableNotice.value = "合作伙伴申请已提交，当前状态：${partnershipStatusLabel(application.status)}。"
        }
    }

    fun markMessageRead(messageId: String) {
        // A blank id returns silently without setting a notice.
        if (messageId.isBlank()) return
        runMutation("标记消息已读") {
            val requestId = UUID.randomUUID().toString()
            client.call { markMessageRead(messageId, requestId) }
            mutableNotice.value = "消息已标记为已读。"
        }
    }

    /**
     * Asks the server for the user's referral link; the reload that follows the mutation puts it in
     * the referral card and the share text.
     */
    fun generate() {
        runMutation("生成专属链接") {
            val link = client.call { fetchReferralLink() }
            // The notice shows the URL right away. The reload that follows then updates the
            // referral data.
            mutableNotice.value = "专属链接已生成：${link.url}"
        }
    }

    fun clearNotice() {
        mutableNotice.value = null
    }

    /**
     * The show* methods do nothing while an operation is busy, so they cannot overwrite the state
     * that the running operation will set.
     */
    fun showLogin() {
        if (!mutableBusy.value) {
            mutableState.value = PromotionState.SignedOut
            mutableNotice.value = null
        }
    }

    fun showLoading() {
        if (!mutableBusy.value) mutableState.value = PromotionState.Loading
    }

    fun showRestoreError() {
        if (!mutableBusy.value) {
            mutableState.value = PromotionState.Error("服务端账号暂时无法恢复，请检查网络后重试或重新登录。")
            mutableNotice.value = null
        }
    }

    fun referralCenterUrl(): String = client.referralCenterUrl()

    /**
     * If the gate is closed the block never runs. Otherwise performMutation is responsible for
     * reopening it.
     */
    private fun runMutation(operation: String, block: suspend () -> Unit) {
        if (!beginOperation()) return
        viewModelScope.launch {
            performMutation(operation = block, operationName = operation)
        }
    }

    internal suspend fun loadData() {
        // Captured before the state switches to Loading. It decides whether a failure keeps the
        // old data with a notice or replaces the screen with an Error.
        val currentReady = mutableState.value is PromotionState.Ready
        // Loading is shown only on a first load, so a refresh of Ready data keeps the current
        // cards visible.
        if (mutableState.value !is PromotionState.Ready) mutableState.value = PromotionState.Loading
        try {
            // A failure in any required call propagates out of coroutineScope to the catches below
            // and cancels the sibling jobs.
            val data = coroutineScope {
                val overviewJob = async { client.call { loadReferralOverview() } }
                val pointsJob = async { client.call { loadMarketingPoints() } }
                // The overview is awaited first because commissionEnabled depends on it. The
                // points request keeps running meanwhile.
                val overview = overviewJob.await()
                // Awaited immediately, so the partnership status is known before any
                // commission-dependent loaders start.
                val partnershipJob = async { loadPartnershipApplication() }
                val partnershipResult = partnershipJob.await()
                // Example: if overview.commissionEnabled is false but the partnership status is
                // "approved", commission is enabled.
                val commissionEnabled = overview.commissionEnabled ||
                    partnershipResult.value?.status?.isCommissionEnabledStatus() == true
                val commissionJob = async { client.call { CommissionLoader(commissionEnabled, this@PromotionViewModel)() } }
                val tierJob = async { client.call { loadTierProgress(commissionEnabled) } }
                val withdrawalListJob = async { client.call { loadWithdrawals(commissionEnabled) } }
                val linkJob = async { loadReferralLink() }
                val tasksJob = async { loadTasks() }
                val pointLedgerJob = async { loadPointLedger() }
                val invitationsJob = async { InvitationsLoader(this@PromotionViewModel)() }
                val commissionLedgerJob = async { CommissionLedgerLoader(commissionEnabled, this@PromotionViewModel)() }
                val commissionRulesJob = async { CommissionRulesLoader(this@PromotionViewModel)() }
                val materialsJob = async { loadPromotionMaterials() }
                val messagesJob = async { loadPromotionMessages() }
                val weeklyReportJob = async { loadWeeklyReport() }
                val linkResult = linkJob.await()
                val tasksResult = tasksJob.await()
                val pointLedgerResult = pointLedgerJob.await()
                val invitationsResult = invitationsJob.await()
                val commissionLedgerResult = commissionLedgerJob.await()
                val commissionRulesResult = commissionRulesJob.await()
                val materialsResult = materialsJob.await()
                val messagesResult = messagesJob.await()
                val weeklyReportResult = weeklyReportJob.await()
                PromotionData(
                    referral = overview,
                    commissionEnabled = commissionEnabled,
                    referralLink = linkResult.value
                        ?: overview.referralLink?.let {
                            ReferralLink(it, overview.referralCode, overview.channel, overview.attributionExpiresAt)
                        },
                    points = pointsJob.await(),
                    commission = commissionJob.await(),
                    tierProgress = tierJob.await(),
                    withdrawals = withdrawalListJob.await(),
                    tasks = tasksResult.value,
                    pointLedger = pointLedgerResult.value,
                    invitations = invitationsResult.value,
                    commissionLedger = commissionLedgerResult.value,
                    commissionRules = commissionRulesResult.value,
                    materials = materialsResult.value,
                    messages = messagesResult.value,
                    weeklyReport = weeklyReportResult.value,
                    partnership = partnershipResult.value,
                    warnings = listOf(
                        linkResult.warning,
                        tasksResult.warning,
                        pointLedgerResult.warning,
                        invitationsResult.warning,
                        commissionLedgerResult.warning,
                        commissionRulesResult.warning,
                        materialsResult.warning,
                        messagesResult.warning,
                        weeklyReportResult.warning,
                        partnershipResult.warning,
                    ).filterNotNull(),
                )
            }
            // Set only on success, so a failed refresh leaves refreshIfStale free to try again.
            lastSuccessfulRefreshAt = System.currentTimeMillis()
            mutableState.value = PromotionState.Ready(data)
        } catch (exception: PromotionApiException) {
            // An authentication failure replaces even Ready data with an Error, but the stored
            // tokens are kept.
            if (isAuthenticationError(exception)) {
                mutableState.value =
                    PromotionState.Error("服务端暂时无法验证登录状态，请刷新或重新登录；本机登录状态仍保留。")
            } else if (currentReady) {
                mutableNotice.value = "推广数据刷新失败：${friendlyError(exception)}"
            } else {
                mutableState.value = PromotionState.Error(friendlyError(exception))
            }
        } catch (_: IOException) {
            if (currentReady) {
                mutableNotice.value = "推广数据刷新失败：无法连接授权服务。"
            } else {
                mutableState.value = PromotionState.Error("无法连接授权服务，请检查网络后重试。")
            }
        } catch (_: SerializationException) {
            if (currentReady) {
                mutableNotice.value = "推广数据刷新失败：服务器返回的数据无法识别。"
            } else {
                mutableState.value = PromotionState.Error("服务器返回的数据无法识别，请稍后重试。")
            }
        }
    }
    /**
     * Carries either the loaded value or a user-facing warning for one optional section.
     */
    internal data class OptionalResult<T>(
        val value: T? = null,
        val warning: String? = null,
    )

    /**
     * Catches API, network and parse failures and turns them into a warning prefixed with label.
     * Any other exception propagates.
     */
    internal suspend fun <T> optional(
        label: String,
        block: suspend () -> T,
    ): OptionalResult<T> = try {
        // 可选数据失败只影响本卡片，不阻断总览展示。
        OptionalResult(value = client.callWithRetry { optional(block) })
    } catch (exception: PromotionApiException) {
        OptionalResult(warning = "${label}暂时不可用：${friendlyError(exception)}")
    } catch (_: IOException) {
        OptionalResult(warning = "${label}暂时不可用：网络连接失败。")
    } catch (_: SerializationException) {
        OptionalResult(warning = "${label}暂时不可用：服务器返回的数据无法识别。")
    }

    /**
     * Checks and sets the flag together, and clears the previous notice so a stale message is not
     * shown beside the new operation.
     */
    private fun beginOperation(): Boolean {
        if (mutableBusy.value) return false
        mutableBusy.value = true
        mutableNotice.value = null
        return true
    }

    /**
     * Known codes map to fixed texts. Otherwise the server's non-blank message is used, and
     * failing that a generic text.
     */
    internal fun friendlyError(exception: PromotionApiException): String = when (exception.errorCode) {
        "Licensing:Unauthorized", "Login:Required" ->
            "服务端暂时无法验证登录状态，请刷新或重新登录；本机登录状态仍保留。"
        "Rewards:InsufficientPoints" -> "推广积分不足，请减少兑换数量。"
        "Rewards:InvalidRedemption" -> "兑换积分不符合服务端兑换单位。"
        "Rewards:InsufficientCommission" -> "可提现佣金余额不足。"
        "Rewards:InvalidWithdrawal" -> "提现信息无效或未达到最低提现金额。"
        "Rewards:RealNameRequired" -> "请先完成实名认证，审核通过后再申请提现。"
        "Rewards:RealNameAlreadySubmitted" -> "实名认证已提交或该证件已被使用。"
        else -> exception.message?.takeIf { it.isNotBlank() } ?: "服务暂时不可用，请稍后重试。"
    }

    /**
     * A 401 status or either login error code counts as an authentication error.
     */
    internal fun isAuthenticationError(exception: PromotionApiException): Boolean =
        exception.statusCode == 401 ||
            exception.errorCode == "Licensing:Unauthorized" ||
            exception.errorCode == "Login:Required"

    /**
     * Example: 3 900 s gives 1 hour and 300 s left over, shown as "1 小时 5 分钟". 59 s gives "0 分钟",
     * and negative input is clamped to 0 first.
     */
    private fun formatDuration(seconds: Long): String {
        val safeSeconds = seconds.coerceAtLeast(0)
        val hours = safeSeconds / 3_600
        val minutes = safeSeconds % 3_600 / 60
        return buildString {
            if (hours > 0) append("$hours 小时 ")
            append("$minutes 分钟")
        }
    }

    private fun partnershipStatusLabel(status: String): String = when (status) {
        "Candidate" -> "候选合作伙伴"
        "PendingReview" -> "审核中"
        "Active" -> "合作中"
        "Rejected" -> "已拒绝"
        "Withdrawn" -> "已撤回"
        else -> "状态未知"
    }


    companion object {
        private const val TAG = "PromotionViewModel"
        /**
         * 5 × 60 × 1000 = 300 000 ms.
         */
        private const val DATA_FRESHNESS_MS = 5 * 60 * 1000L
    }

    /**
     * 0 until the first successful load. The staleness check also requires Ready data, so this
     * value alone never skips a refresh.
     */
    private var lastSuccessfulRefreshAt = 0L
}

/** True when the status is "Active" or "Approved", ignoring case. */
fun String.isCommissionEnabledStatus(): Boolean =
    equals("Active", ignoreCase = true) || equals("Approved", ignoreCase = true)

/** True for the real-name statuses that count as verified: "Approved", "Verified" or "Passed", ignoring case. */
fun isApprovedStatus(status: String?): Boolean =
    listOf("Approved", "Verified", "Passed").any { it.equals(status, ignoreCase = true) }
