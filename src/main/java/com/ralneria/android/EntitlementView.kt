/*
 * Turns a server entitlement snapshot into display decisions for three kinds of access: a calendar
 * expiry or permanent grant, a playback-time balance, and an activity grant that runs on
 * wall-clock time. The show flags decide which sections apply. The urgency getters sort each
 * section into NORMAL, EXPIRING_SOON or DEPLETED using the companion thresholds, and the label and
 * banner getters turn those results into text. Every value is computed on read. Activity results
 * therefore change with the system clock between calls, while the rest depend only on the
 * constructor fields.
 */
package com.ralneria.android

import com.ralneria.android.promotion.formatServerDateTime
import java.time.Instant
import java.time.OffsetDateTime

data class EntitlementView(
    val present: Boolean,
    val isValid: Boolean,
    val statusText: String,
    val isPermanent: Boolean,
    val calendarExpiresAt: String?,
    val calendarDaysLeft: Int?,
    val timedRemainingSeconds: Long,
    val boundDevices: Int,
    val maxDevices: Int,
    val activityExpiresAt: String? = null,
    val activityTotalSeconds: Long = 0,
) {
    /**
     * A permanent grant shows the calendar section even without an expiry date; any other grant
     * needs a date.
     */
    val showCalendar: Boolean get() = present && (isPermanent || calendarExpiresAt != null)

    /**
     * Also shown as a fallback when there is no calendar date and the grant is not valid, so an
     * account with nothing still sees a depleted timed section.
     */
    val showTimed: Boolean get() = present && !isPermanent && (timedRemainingSeconds > 0 || (calendarExpiresAt == null && !isValid))

    /** 是否存在活动授权时长（按自然时间消耗） */
    val hasActivity: Boolean get() = present && !activityExpiresAt.isNullOrBlank()

    val showActivity: Boolean get() = hasActivity

    /** 活动剩余秒数（按服务端到期时间实时计算） */
    val activityRemainingSeconds: Long?
        get() {
            if (!hasActivity) return null
            val expiry = activityExpiresAt ?: return null
            // Tries a strict UTC instant first, then an offset timestamp; an unparseable string
            // gives null instead of throwing.
            val instant = runCatching { Instant.parse(expiry.trim()).toEpochMilli() }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(expiry.trim()).toInstant().toEpochMilli() }.getOrNull()
                ?: return null
            // Integer division truncates and past expiries clamp to 0. For example, 1500 ms left
            // gives 1, and an expired grant gives 0, not a negative number.
            return ((instant - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        }

    val activityExpiresAtLabel: String?
        get() = activityExpiresAt.takeIf { !it.isNullOrBlank() }?.let { formatServerDateTime(it) }

    val activityTotalLabel: String?
        get() = if (activityTotalSeconds > 0) "共${formatActivityTotal(activityTotalSeconds)}" else null

    val activityLabel: String
        get() = when (val rem = activityRemainingSeconds) {
            null -> "生效中"
            0L -> "已结束"
            else -> "约剩${formatTimedBalance(rem)}"
        }

    val activityUrgency: EntitlementUrgency
        get() {
            // An absent or unparseable expiry counts as NORMAL and never prompts renewal.
            val rem = activityRemainingSeconds ?: return EntitlementUrgency.NORMAL
            return when {
                rem == 0L -> EntitlementUrgency.DEPLETED
                rem <= TIMED_LOW_BALANCE_SECONDS -> EntitlementUrgency.EXPIRING_SOON
                else -> EntitlementUrgency.NORMAL
            }
        }

    val activityRuleText: String get() = "活动时长按自然时间消耗，暂停不停止计时"

    /**
     * A maxDevices of 0 or less never counts as full.
     */
    val devicesFull: Boolean get() = maxDevices > 0 && boundDevices >= maxDevices

    /** 日历到期：距今天缓冲天数内为「即将到期」 */
    val calendarUrgency: EntitlementUrgency
        get() {
            if (isPermanent) return EntitlementUrgency.NORMAL
            val days = calendarDaysLeft ?: return EntitlementUrgency.NORMAL
            return when {
                // With the 7-day threshold, -1 is DEPLETED, 0 through 7 is EXPIRING_SOON, and 8 is
                // NORMAL.
                days < 0 -> EntitlementUrgency.DEPLETED
                days <= CALENDAR_EXPIRING_SOON_DAYS -> EntitlementUrgency.EXPIRING_SOON
                else -> EntitlementUrgency.NORMAL
            }
        }

    /** 按时时长：余额不超过 [TIMED_LOW_BALANCE_SECONDS] 为「即将用完」 */
    val timedUrgency: EntitlementUrgency
        get() = when {
            // A balance of zero or below is DEPLETED; 1800 seconds or less is EXPIRING_SOON.
            timedRemainingSeconds <= 0 -> EntitlementUrgency.DEPLETED
            timedRemainingSeconds <= TIMED_LOW_BALANCE_SECONDS ->
                EntitlementUrgency.EXPIRING_SOON
            else -> EntitlementUrgency.NORMAL
        }

    /** 日历授权当前是否有效 */
    val calendarActive: Boolean
        get() = showCalendar && (isPermanent || (calendarDaysLeft ?: -1) >= 0)

    val calendarStatusLabel: String
        get() {
            if (isPermanent) return "永久有效"
            return when {
                calendarUrgency == EntitlementUrgency.DEPLETED -> "已到期"
                // Checked after DEPLETED and before the general EXPIRING_SOON case, so day 0 gets
                // its own text.
                calendarDaysLeft == 0 -> "今天到期"
                calendarUrgency == EntitlementUrgency.EXPIRING_SOON -> "即将到期"
                else -> "生效中"
            }
        }

    /** 按时时长当前是否可用 */
    val timedActive: Boolean
        get() = showTimed && timedRemainingSeconds > 0

    val timedStatusLabel: String
        get() = when (timedUrgency) {
            EntitlementUrgency.DEPLETED -> "已用完"
            EntitlementUrgency.EXPIRING_SOON -> "即将用完"
            EntitlementUrgency.NORMAL -> "生效中"
        }

    /** 活动时长当前是否可用 */
    val activityActive: Boolean
        get() = (activityRemainingSeconds ?: 0L) > 0

    val activityStatusLabel: String
        get() = when (activityUrgency) {
            EntitlementUrgency.DEPLETED -> "已结束"
            EntitlementUrgency.EXPIRING_SOON -> "即将结束"
            EntitlementUrgency.NORMAL -> "生效中"
        }

    val timedRuleText: String get() = "仅播放时消耗，暂停不计时"

    /** 是否需提示续费 */
    val needsRenewal: Boolean
        get() = (showCalendar && calendarUrgency != EntitlementUrgency.NORMAL) ||
            (showTimed && timedUrgency != EntitlementUrgency.NORMAL) ||
            (showActivity && activityUrgency != EntitlementUrgency.NORMAL)

    val statusDisplay: String
        get() = when {
            // Known status codes match case-insensitively; any other text passes through
            // unchanged.
            statusText.equals("Active", ignoreCase = true) -> "生效中"
            statusText.equals("Expired", ignoreCase = true) -> "已过期"
            statusText.equals("Suspended", ignoreCase = true) -> "已暂停"
            statusText.equals("Inactive", ignoreCase = true) -> "未开通"
            else -> statusText
        }

    /**
     * The order sets priority: calendar conditions win over timed ones, and activity never
     * produces a banner.
     */
    val urgencyBannerText: String?
        get() = when {
            showCalendar && calendarUrgency == EntitlementUrgency.DEPLETED ->
                "授权已到期，续费后立即恢复使用"
            showCalendar && calendarDaysLeft == 0 ->
                "今天到期，立即续费权益不间断"
            showCalendar && calendarUrgency == EntitlementUrgency.EXPIRING_SOON ->
                "有效期还剩 $calendarDaysLeft 天，提前续费更安心"
            showTimed && timedUrgency == EntitlementUrgency.DEPLETED ->
                "时长已用完，充值后继续播放"
            showTimed && timedUrgency == EntitlementUrgency.EXPIRING_SOON ->
                "剩余时长不足 $timedLabel，及时充值避免中断"
            else -> null
        }

    val calendarLabel: String?
        get() = when {
            isPermanent -> "永久有效"
            calendarExpiresAt == null -> null
            // Without a day count, the raw expiry string is shown on its own.
            calendarDaysLeft == null -> calendarExpiresAt
            calendarDaysLeft < 0 -> "$calendarExpiresAt · 已到期"
            calendarDaysLeft == 0 -> "$calendarExpiresAt · 今天到期"
            else -> "$calendarExpiresAt · 还剩${calendarDaysLeft}天"
        }

    /**
     * Follows the same decision order as calendarLabel but leaves the date out of the dated
     * states.
     */
    val calendarLabelCompact: String?
        get() = when {
            isPermanent -> "永久有效"
            calendarExpiresAt == null -> null
            calendarDaysLeft == null -> calendarExpiresAt
            calendarDaysLeft < 0 -> "已到期"
            calendarDaysLeft == 0 -> "今天到期"
            else -> "还剩${calendarDaysLeft}天"
        }

    val timedLabel: String
        get() = formatTimedBalance(timedRemainingSeconds)

    companion object {
        /** 距到期不超过该天数时提示『即将到期』 */
        const val CALENDAR_EXPIRING_SOON_DAYS = 7
        /** 余额不超过该秒数时视为即将用完 */
        const val TIMED_LOW_BALANCE_SECONDS = 30 * 60L
    }
}
