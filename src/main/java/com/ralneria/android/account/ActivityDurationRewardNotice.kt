/*
 * Carries a reward notice's message identifier, title and body as strings.
 */
package com.ralneria.android.account

data class ActivityDurationRewardNotice(
    val messageId: String,
    val title: String,
    val body: String,
)
