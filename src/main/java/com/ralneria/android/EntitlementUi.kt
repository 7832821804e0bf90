/*
 * Turns an optional LicenseSummary into an EntitlementView and draws it as Compose cards, rows,
 * chips and banners. Data flows one way: toEntitlementView builds the view model once, and
 * EntitlementStatusCard reads it to pick a compact EntitlementTypeRow for each shown kind.
 * EntitlementTypeSection is a more detailed layout of the same data. Urgency values map to colors
 * only through entitlementUrgencyColor and EntitlementUrgencyBanner. The activity countdown is
 * separate from the view's stored urgencies: rememberActivityRemainingSeconds parses the server
 * expiry string and ticks once a second, and both ActivityCountdownText and
 * EntitlementActivityMetric derive their urgency from that live value.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralneria.android.promotion.LicenseSummary
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

/**
 * Can be called on a null summary, which yields present = false, isValid = false, the default
 * status text and zero counts, so callers never branch on null themselves. An explicit
 * activityExpiresAt argument wins over the summary's own field. Blank strings in either source
 * count as absent.
 */
fun LicenseSummary?.toEntitlementView(activityExpiresAt: String? = null): EntitlementView {
    // The server expiry is first reduced to a local yyyy-MM-dd string, so calendarExpiresAt shows
    // a date and daysUntil can parse it. If no format matches, both fields are null.
    val calendarExpiry = this?.expiresAt?.takeIf { it.isNotBlank() }?.toLocalDateString()
    val activityExpiry = activityExpiresAt?.takeIf { it.isNotBlank() }
        ?: this?.activityExpiresAt?.takeIf { it.isNotBlank() }
    // Both a null status and a blank one fall back to "未开通", so statusText is never empty.
    val status = this?.status?.takeIf { it.isNotBlank() } ?: "未开通"
    // Null-safe access with 0 or 0L defaults means a missing summary gives zero device counts and
    // zero balances rather than null.
    return EntitlementView(
        present = this != null,
        isValid = this?.isValid == true,
        statusText = status,
        isPermanent = this?.isPermanent == true,
        calendarExpiresAt = calendarExpiry,
        calendarDaysLeft = calendarExpiry?.daysUntil(),
        timedRemainingSeconds = this?.timedRemainingSeconds ?: 0L,
        boundDevices = this?.boundDevices ?: 0,
        maxDevices = this?.maxDevices ?: 0,
        activityExpiresAt = activityExpiry,
        activityTotalSeconds = this?.activityTotalSeconds ?: 0L,
    )
}

/**
 * Counts whole calendar days from today in the device zone to the parsed date: tomorrow gives 1,
 * today gives 0, and yesterday gives -1. Only DateTimeParseException is caught, so the string must
 * be a plain ISO local date.
 */
private fun String.daysUntil(): Int? = try {
    // LocalDate.parse accepts only the ISO local-date form. The input here is always the output of
    // toLocalDateString, which produces that form.
    ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(this)).toInt()
} catch (e: DateTimeParseException) {
    null
}

/**
 * Tries three formats in turn and stops at the first success: a UTC instant, an offset date-time,
 * and finally a bare date. It returns null when none of them parse.
 */
private fun String.toLocalDateString(): String? {
    val trimmed = trim()
    // An instant such as one ending in Z is converted to the device's default zone before the date
    // is taken. Near midnight, the shown date can therefore differ from the UTC date.
    runCatching { Instant.parse(trimmed).atZone(ZoneId.systemDefault()).toLocalDate().toString() }
        .getOrNull()?.let { return it }
    // Covers strings with an explicit offset such as +08:00. These are normalised through Instant
    // into the device zone, the same as the branch above.
    runCatching { OffsetDateTime.parse(trimmed).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString() }
        .getOrNull()?.let { return it }
    // The last fallback keeps only the first 10 characters, so a local date-time with no zone
    // still yields its date part. A string shorter than a full date, or not in ISO form, fails and
    // gives null.
    return runCatching { LocalDate.parse(trimmed.take(10)).toString() }.getOrNull()
}

/**
 * Renders a remaining balance in whole minutes, dropping any leftover seconds. For example, 3725 s
 * is 62 min, which shows as "1小时2分", while 59 s shows as "0分钟".
 */
fun formatTimedBalance(seconds: Long): String {
    // Integer division truncates toward zero, so small negative inputs also become 0. The coerce
    // keeps larger negative balances from printing a minus sign.
    val minutes = (seconds / 60).coerceAtLeast(0)
    return if (minutes >= 60) {
        "${minutes / 60}小时${minutes % 60}分"
    } else {
        "${minutes}分钟"
    }
}

/**
 * 活动累计时长：只展示小时/分钟，不足一小时时至少显示一分钟。
 */
fun formatActivityTotal(seconds: Long): String {
    val safe = seconds.coerceAtLeast(0)
    val hours = safe / 3600
    val minutes = (safe % 3600) / 60
    // For example, 3660 s gives 1 hour and 1 minute, shown as "1小时1分", and 7200 s gives "2小时".
    // Both 30 s and 0 s show as "1分钟", because of the lower bound of 1 in the last branch.
    return when {
        hours > 0 && minutes > 0 -> "${hours}小时${minutes}分"
        hours > 0 -> "${hours}小时"
        else -> "${(safe / 60).coerceAtLeast(1)}分钟"
    }
}

/** 活动倒计时展示：超过一天显示天时分，否则显示时:分:秒。 */
fun formatCountdown(seconds: Long): String {
    // Negative input is clamped to 0, so an overdue expiry renders as "00:00:00" rather than
    // negative fields.
    val safe = seconds.coerceAtLeast(0)
    val days = safe / 86400
    val hours = (safe % 86400) / 3600
    val minutes = (safe % 3600) / 60
    val secs = safe % 60
    // For example, 90061 s is 1 day and 3661 s, shown as "1天1小时1分" with seconds dropped. An input
    // of 3661 s shows as "01:01:01". In the second branch days is 0, so hours stays below 24 and
    // fits the two-digit pattern.
    return when {
        days > 0 -> "${days}天${hours}小时${minutes}分"
        else -> "%02d:%02d:%02d".format(hours, minutes, secs)
    }
}

/**
 * Accepts only full timestamps, either a UTC instant or one with an offset. A bare date returns
 * null here, even though toLocalDateString would accept it. Such an expiry therefore has a date
 * label but no live countdown.
 */
private fun parseServerEpochMillis(raw: String?): Long? {
    // Null, empty and whitespace-only input all return null before any parsing is tried.
    val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return runCatching { Instant.parse(trimmed).toEpochMilli() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(trimmed).toInstant().toEpochMilli() }.getOrNull()
}

/**
 * Returns a state holding the whole seconds left until the expiry, or null when the string is
 * missing or unparseable. Callers treat null as "no countdown" and 0 as "ended".
 */
@Composable
fun rememberActivityRemainingSeconds(activityExpiresAt: String?): State<Long?> {
    // Keyed on the raw string, so parsing runs again only when the expiry text changes, not on
    // every recomposition.
    val expiresAtMillis = remember(activityExpiresAt) {
        parseServerEpochMillis(activityExpiresAt)
    }
    // Keyed on the parsed millis, so a new expiry cancels the running ticker and starts a fresh
    // one.
    return produceState<Long?>(initialValue = null, expiresAtMillis) {
        // The produced state is not reset when the key changes. Without this explicit null, a
        // countdown that was removed would keep showing its last value.
        if (expiresAtMillis == null) {
            value = null
            return@produceState
        }
        // Ticks once a second and recomputes from the wall clock each time. A delayed tick
        // therefore never drifts, but a change to the device clock moves the countdown.
        while (true) {
            // Truncating division means 1500 ms left reports 1 s. An expiry already in the past
            // reports 0 on the first pass.
            val remaining = ((expiresAtMillis - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
            value = remaining
            // The coroutine ends once 0 is published, so an expired countdown stops polling.
            if (remaining <= 0L) break
            delay(1000)
        }
    }
}

/**
 * Maps urgency to a color. NORMAL keeps the caller's fallback, EXPIRING_SOON uses the theme's
 * ctaAmber from LocalPlanSemanticColors, and DEPLETED uses the Material error color. It is
 * composable because it reads the theme.
 */
@Composable
fun entitlementUrgencyColor(
    urgency: EntitlementUrgency,
    fallback: Color = MaterialTheme.colorScheme.onSurface,
): Color = when (urgency) {
    EntitlementUrgency.NORMAL -> fallback
    EntitlementUrgency.EXPIRING_SOON -> LocalPlanSemanticColors.current.ctaAmber
    EntitlementUrgency.DEPLETED -> MaterialTheme.colorScheme.error
}

/**
 * Draws an inline label and value pair. The label is dimmed to 58% alpha, and the value is drawn
 * at 76% alpha of the same base color unless its urgency calls for amber or error.
 */
@Composable
fun EntitlementMetric(
    label: String,
    value: String,
    urgency: EntitlementUrgency = EntitlementUrgency.NORMAL,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = color.copy(alpha = 0.58f),
        )
        // The dimmed color is passed only as the NORMAL fallback, so the warning colors keep full
        // opacity.
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            color = entitlementUrgencyColor(urgency, color.copy(alpha = 0.76f)),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Uses the same thresholds and texts as ActivityCountdownText. Changing one of them without the
 * other makes the two views disagree on the same expiry.
 */
@Composable
fun EntitlementActivityMetric(
    label: String,
    activityExpiresAt: String?,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    val remainingState = rememberActivityRemainingSeconds(activityExpiresAt)
    val remaining = remainingState.value
    // At 30 * 60 = 1800 s the state is EXPIRING_SOON, and at 1801 s it is NORMAL. A null remaining
    // value, meaning no parseable expiry, is NORMAL rather than depleted.
    val urgency = when {
        remaining == null -> EntitlementUrgency.NORMAL
        remaining == 0L -> EntitlementUrgency.DEPLETED
        remaining <= 30 * 60L -> EntitlementUrgency.EXPIRING_SOON
        else -> EntitlementUrgency.NORMAL
    }
    // Null shows "生效中" (in effect) and 0 shows "已结束" (ended). Any other value goes through
    // formatCountdown.
    val display = when {
        remaining == null -> "生效中"
        remaining == 0L -> "已结束"
        else -> formatCountdown(remaining)
    }
    EntitlementMetric(
        label = label,
        value = display,
        urgency = urgency,
        color = color,
    )
}

/**
 * The badge uses a primary tint when the entitlement is valid and a faint neutral one otherwise.
 * The text comes from statusDisplay on EntitlementView.
 */
@Composable
fun EntitlementStatusBadge(entitlement: EntitlementView) {
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = if (entitlement.isValid) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
        } else {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        },
    ) {
        Text(
            text = entitlement.statusDisplay,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = if (entitlement.isValid) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun EntitlementUrgencyBanner(entitlement: EntitlementView) {
    // When there is no banner text, the function returns without drawing anything, so callers can
    // place it without a check.
    val text = entitlement.urgencyBannerText ?: return
    // Only a shown, depleted calendar or timed kind turns the banner to error red. Every other
    // case with banner text, including a depleted activity, is drawn in amber.
    val urgency = when {
        entitlement.showCalendar && entitlement.calendarUrgency == EntitlementUrgency.DEPLETED -> {
            EntitlementUrgency.DEPLETED
        }
        entitlement.showTimed && entitlement.timedUrgency == EntitlementUrgency.DEPLETED -> {
            EntitlementUrgency.DEPLETED
        }
        else -> EntitlementUrgency.EXPIRING_SOON
    }
    val colors = LocalPlanSemanticColors.current
    val color = when (urgency) {
        EntitlementUrgency.DEPLETED -> MaterialTheme.colorScheme.error
        else -> colors.ctaAmber
    }
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = color.copy(alpha = 0.12f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.WarningAmber,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = color,
            )
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                color = color,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * This when has no else branch, so a new EntitlementKind value must be given an icon here for the
 * code to compile.
 */
val EntitlementKind.icon: ImageVector
    get() = when (this) {
        EntitlementKind.CALENDAR -> Icons.Filled.EventAvailable
        EntitlementKind.TIMED -> Icons.Filled.Timer
        EntitlementKind.ACTIVITY -> Icons.Filled.CardGiftcard
    }

/**
 * The titles are fixed Chinese labels for the three kinds. Like the icon above, a new kind needs
 * an entry here.
 */
val EntitlementKind.title: String
    get() = when (this) {
        EntitlementKind.CALENDAR -> "周期授权"
        EntitlementKind.TIMED -> "计时授权"
        EntitlementKind.ACTIVITY -> "活动时长"
    }

/**
 * Draws a small status pill whose background is the text color at 12% alpha, so both always share
 * one hue.
 */
@Composable
fun EntitlementKindChip(
    label: String,
    urgency: EntitlementUrgency,
    isActive: Boolean,
) {
    // Inactive wins over urgency, so an inactive kind is always neutral. An active NORMAL kind is
    // primary-colored rather than using the onSurface fallback of entitlementUrgencyColor.
    val color = when {
        !isActive -> MaterialTheme.colorScheme.onSurfaceVariant
        urgency == EntitlementUrgency.NORMAL -> MaterialTheme.colorScheme.primary
        else -> entitlementUrgencyColor(urgency)
    }
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = color.copy(alpha = 0.12f),
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Shows the live activity countdown in its own Text, colored by urgency. It keeps its own ticker,
 * so each call starts a separate one-second loop.
 */
@Composable
fun ActivityCountdownText(
    activityExpiresAt: String?,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleMedium,
    fallbackColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    val remainingState = rememberActivityRemainingSeconds(activityExpiresAt)
    val remaining = remainingState.value
    // These are the same thresholds as EntitlementActivityMetric: null or more than 1800 s is
    // NORMAL, 1 to 1800 s is EXPIRING_SOON, and 0 is DEPLETED.
    val urgency = when {
        remaining == null -> EntitlementUrgency.NORMAL
        remaining == 0L -> EntitlementUrgency.DEPLETED
        remaining <= 30 * 60L -> EntitlementUrgency.EXPIRING_SOON
        else -> EntitlementUrgency.NORMAL
    }
    val display = when {
        remaining == null -> "生效中"
        remaining == 0L -> "已结束"
        else -> formatCountdown(remaining)
    }
    Text(
        text = display,
        modifier = modifier,
        color = entitlementUrgencyColor(urgency, fallbackColor),
        style = style,
        fontWeight = FontWeight.SemiBold,
    )
}

/** 单类授权行：类型图标、标题、状态胶囊，以及内联的有效期/余额。 */
@Composable
fun EntitlementTypeRow(
    entitlement: EntitlementView,
    kind: EntitlementKind,
    modifier: Modifier = Modifier,
) {
    // This is the compact per-kind card used inside EntitlementStatusCard, with a faint 4%
    // onSurface background.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
            ) {
                Box(
                    modifier = Modifier.padding(7.dp),
                ) {
                    Icon(
                        imageVector = kind.icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = kind.title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    // Each kind reads its own status label, urgency and active flag from
                    // EntitlementView. The three groups of fields must stay aligned with the kind
                    // enum.
                    when (kind) {
                        EntitlementKind.CALENDAR -> EntitlementKindChip(
                            label = entitlement.calendarStatusLabel,
                            urgency = entitlement.calendarUrgency,
                            isActive = entitlement.calendarActive,
                        )
                        EntitlementKind.TIMED -> EntitlementKindChip(
                            label = entitlement.timedStatusLabel,
                            urgency = entitlement.timedUrgency,
                            isActive = entitlement.timedActive,
                        )
                        EntitlementKind.ACTIVITY -> EntitlementKindChip(
                            label = entitlement.activityStatusLabel,
                            urgency = entitlement.activityUrgency,
                            isActive = entitlement.activityActive,
                        )
                    }
                }
                // The main line per kind is a large value: the compact calendar label, the timed
                // balance, or the live activity countdown. A smaller secondary line follows it.
                when (kind) {
                    EntitlementKind.CALENDAR -> {
                        Text(
                            text = entitlement.calendarLabelCompact.orEmpty(),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = entitlementUrgencyColor(entitlement.calendarUrgency),
                        )
                        // A permanent entitlement hides the expiry date line, even when
                        // calendarExpiresAt is set.
                        if (!entitlement.isPermanent) {
                            entitlement.calendarExpiresAt?.let { expires ->
                                Text(
                                    text = "$expires 到期",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                    EntitlementKind.TIMED -> {
                        Text(
                            text = entitlement.timedLabel,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = entitlementUrgencyColor(entitlement.timedUrgency),
                        )
                        Text(
                            text = entitlement.timedRuleText,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    EntitlementKind.ACTIVITY -> {
                        ActivityCountdownText(activityExpiresAt = entitlement.activityExpiresAt)
                        // Joins the expiry label and the lifetime total with " · ", leaving out
                        // whichever is absent, and omits totals of zero. If both are missing, an
                        // empty Text is still drawn.
                        val meta = listOfNotNull(
                            entitlement.activityExpiresAtLabel?.let { "$it 到期" },
                            entitlement.activityTotalSeconds?.takeIf { it > 0L }?.let {
                                "累计获得 ${formatActivityTotal(it)}"
                            },
                        ).joinToString(" · ")
                        Text(
                            text = meta,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * This is the detailed layout of one kind. It has a header row with icon, title and chip, followed
 * by labelled value rows instead of the compact card.
 */
@Composable
fun EntitlementTypeSection(
    entitlement: EntitlementView,
    kind: EntitlementKind,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = kind.icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = kind.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            when (kind) {
                EntitlementKind.CALENDAR -> EntitlementKindChip(
                    label = entitlement.calendarStatusLabel,
                    urgency = entitlement.calendarUrgency,
                    isActive = entitlement.calendarActive,
                )
                EntitlementKind.TIMED -> EntitlementKindChip(
                    label = entitlement.timedStatusLabel,
                    urgency = entitlement.timedUrgency,
                    isActive = entitlement.timedActive,
                )
                EntitlementKind.ACTIVITY -> EntitlementKindChip(
                    label = entitlement.activityStatusLabel,
                    urgency = entitlement.activityUrgency,
                    isActive = entitlement.activityActive,
                )
            }
        }
        // Branches on kind and uses EntitlementInfoRow, so the value text picks up the kind's
        // urgency color.
        when (kind) {
            EntitlementKind.CALENDAR -> {
                if (!entitlement.isPermanent) {
                    // A null day count, meaning the expiry date could not be parsed, shows "—".
                    // Past dates show "已到期" (expired), 0 shows "今天到期" (due today), and 3 shows
                    // "还剩3天".
                    val days = entitlement.calendarDaysLeft
                    EntitlementInfoRow(
                        label = "剩余时间",
                        value = when {
                            days == null -> "—"
                            days < 0 -> "已到期"
                            days == 0 -> "今天到期"
                            else -> "还剩${days}天"
                        },
                        urgency = entitlement.calendarUrgency,
                    )
                    entitlement.calendarExpiresAt?.let { expires ->
                        EntitlementInfoRow(
                            label = "到期时间",
                            value = expires,
                            urgency = entitlement.calendarUrgency,
                        )
                    }
                }
            }
            EntitlementKind.TIMED -> {
                EntitlementInfoRow(
                    label = "剩余时长",
                    value = entitlement.timedLabel,
                    urgency = entitlement.timedUrgency,
                )
                Text(
                    text = entitlement.timedRuleText,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            EntitlementKind.ACTIVITY -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "剩余时间",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    ActivityCountdownText(
                        activityExpiresAt = entitlement.activityExpiresAt,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The expiry row takes its color from activityUrgency on the view, while the
                // countdown above it computes its own urgency from the live ticker.
                entitlement.activityExpiresAtLabel?.let { expires ->
                    EntitlementInfoRow(
                        label = "到期时间",
                        value = expires,
                        urgency = entitlement.activityUrgency,
                    )
                }
                // A total of zero or less is hidden, so a newly granted activity does not show a
                // "1分钟" total from formatActivityTotal's lower bound.
                entitlement.activityTotalSeconds?.let { total ->
                    if (total > 0) {
                        EntitlementInfoRow(
                            label = "累计获得",
                            value = formatActivityTotal(total),
                            urgency = EntitlementUrgency.NORMAL,
                        )
                    }
                }
                Text(
                    text = entitlement.activityRuleText,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Draws a full-width label and value row. A NORMAL urgency leaves the value in the default
 * onSurface color.
 */
@Composable
private fun EntitlementInfoRow(label: String, value: String, urgency: EntitlementUrgency) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            color = entitlementUrgencyColor(urgency),
        )
    }
}

/**
 * This is the top-level entitlement card. It picks a header badge or per-kind rows, shows the
 * device count, and always ends with a membership button that calls onOpenMembership.
 */
@Composable
fun EntitlementStatusCard(
    entitlement: EntitlementView,
    onOpenMembership: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val semanticColors = LocalPlanSemanticColors.current
    // When no kind is shown, the header badge stands in for the rows. In that case a present
    // entitlement gets only a short text pointing to the account screen.
    val hasAnyKind = entitlement.showCalendar || entitlement.showTimed || entitlement.showActivity
    val containerColor = if (entitlement.isValid) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    }
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "当前权益",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The badge appears only when there are no kind rows, so the status is not shown
                // twice.
                if (!hasAnyKind) {
                    EntitlementStatusBadge(entitlement)
                }
            }
            // This is called unconditionally because the banner hides itself when there is no
            // urgency text.
            EntitlementUrgencyBanner(entitlement)
            // Per-kind rows and the device line appear only for a present summary. When there is
            // no summary at all, a sign-up prompt is shown instead.
            if (entitlement.present) {
                if (hasAnyKind) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (entitlement.showCalendar) {
                            EntitlementTypeRow(entitlement, EntitlementKind.CALENDAR)
                        }
                        if (entitlement.showTimed) {
                            EntitlementTypeRow(entitlement, EntitlementKind.TIMED)
                        }
                        if (entitlement.showActivity) {
                            EntitlementTypeRow(entitlement, EntitlementKind.ACTIVITY)
                        }
                    }
                } else {
                    Text(
                        text = "权益已生效，详情可在「账号与权益」中查看",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Devices,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (entitlement.devicesFull) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    // For example, 2 bound devices with a maximum of 3 read "已绑定设备 2/3". A maximum
                    // of 0 drops the "/max" part, and devicesFull appends the unbind hint and
                    // turns the line red.
                    Text(
                        text = "已绑定设备 ${entitlement.boundDevices}" +
                            (if (entitlement.maxDevices > 0) "/${entitlement.maxDevices}" else "") +
                            if (entitlement.devicesFull) " · 已满，需解绑旧设备" else "",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (entitlement.devicesFull) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            } else {
                Text(
                    text = "开通会员，解锁完整播放与多设备同步",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The filled amber button appears when there is no entitlement or renewal is needed.
            // Its text is "开通会员" (activate) when absent and "续费会员" (renew) otherwise. In every
            // other case a quieter outlined renew button is shown.
            if (entitlement.needsRenewal || !entitlement.present) {
                Button(
                    onClick = onOpenMembership,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = semanticColors.ctaAmber,
                        contentColor = semanticColors.onCtaAmber,
                    ),
                ) {
                    Text(
                        text = if (!entitlement.present) "开通会员" else "续费会员",
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            } else {
                OutlinedButton(
                    onClick = onOpenMembership,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("续费会员")
                }
            }
        }
    }
}
