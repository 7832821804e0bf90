/*
 * Names the three kinds of entitlement, which EntitlementTypeIcon turns into an icon.
 */
package com.ralneria.android

enum class EntitlementKind { CALENDAR, TIMED, ACTIVITY }
