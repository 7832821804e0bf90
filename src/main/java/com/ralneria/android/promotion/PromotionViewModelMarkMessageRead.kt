/*
 * Marks one promotion message as read through the authenticated API.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.markMessageRead(messageId: String, key: String) {
    // The caller's key is sent both in the body and as the idempotency key.
    client.authenticatedApi.markMessageRead(
        messageId = messageId,
        request = MarkPromotionMessageReadRequest(key),
        idempotencyKey = key,
    )
}
