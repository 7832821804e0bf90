/*
 * Shows the platform badge on a recent-playback card by delegating to PlatformMiniBadge.
 */
package com.ralneria.android

import androidx.compose.runtime.Composable
import com.ralneria.android.discovery.LivePlatform

@Composable
internal fun RecentCardBadge(platform: LivePlatform) {
    PlatformMiniBadge(platform)
}
