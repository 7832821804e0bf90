/*
 * Renders a recent-playback card title in semibold large body text.
 */
package com.ralneria.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.ralneria.android.discovery.RecentPlayback

@Composable
internal fun RecentCardTitle(item: RecentPlayback) {
    // The title is held to one line, and any longer title is cut with an ellipsis instead of
    // wrapping onto further lines.
    Text(
        item.title,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}
