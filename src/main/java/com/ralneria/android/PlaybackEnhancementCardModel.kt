/*
 * Display data for one playback enhancement card; latency metrics stay hidden unless a caller sets
 * showLatencyMetrics.
 */
package com.ralneria.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class PlaybackEnhancementCardModel(
    val title: String,
    val statuses: List<String>,
    val icon: ImageVector,
    val accent: Color,
    val showLatencyMetrics: Boolean = false,
)
