/*
 * Pairs one LivePlatform with its display name and guide title and content.
 */
package com.ralneria.android

import com.ralneria.android.discovery.LivePlatform

internal data class SupportedPlatformItem(
    val platform: LivePlatform,
    val name: String,
    val guideTitle: String,
    val guideContent: String
)
