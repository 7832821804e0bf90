/*
 * Renders a recent-playback subtitle that joins the date from formatDate and the play count in
 * small muted text; a playCount of 3 gives "… · 播放 3 次".
 */
package com.ralneria.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralneria.android.discovery.RecentPlayback

@Composable
internal fun RecentCardSubtitle(item: RecentPlayback) {
    Text(
        "${item.playedAt.formatDate()} · 播放 ${item.playCount} 次",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
