/*
 * Sends one anonymous share_started event for the promotion center surface through the public API.
 */
package com.ralneria.android.promotion

import java.time.Instant

internal suspend fun PromotionViewModel.sendShareStarted() =
    client.publicApi().recordAnalytics(
        AnonymousAnalyticsBatchRequest(
            "2.0.1",
            "android",
            listOf(
                AnonymousAnalyticsEvent(
                    name = "share_started",
                    createdAtUtc = Instant.now().toString(),
                    properties = mapOf("surface" to "promotion_center"),
                ),
            ),
        ),
    )
