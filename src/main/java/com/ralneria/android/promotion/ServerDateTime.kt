package com.ralneria.android.promotion

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val SERVER_DATE_TIME_DISPLAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Shows a server timestamp (an ISO-8601 instant or offset date-time) in the device's time zone;
 * text that is neither is shown as sent.
 */
fun formatServerDateTime(value: String): String {
    val trimmed = value.trim()
    // Instant.parse takes only a Z-suffixed instant. A value with an offset such as +08:00 falls
    // through to OffsetDateTime.
    val instant = runCatching { Instant.parse(trimmed) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(trimmed).toInstant() }.getOrNull()
        ?: return trimmed
    return SERVER_DATE_TIME_DISPLAY.format(instant.atZone(ZoneId.systemDefault()))
}
