/*
 * Marks the message behind an activity reward as read through the authenticated API.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.MarkPromotionMessageReadRequest

internal suspend fun AccountViewModel.dismissActivityReward(reward: ActivityDurationRewardNotice, key: String) {
    // The same key is sent twice, once inside the request body and once as a separate call
    // argument.
    serverClient.authenticatedApi.markMessageRead(
        reward.messageId,
        MarkPromotionMessageReadRequest(key),
        key,
    )
}
