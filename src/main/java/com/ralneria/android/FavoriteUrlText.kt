/*
 * Shows a favorite's URL as one line of small text in the theme's onSurfaceVariant color, a
 * quieter style than the title.
 */
package com.ralneria.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.ralneria.android.discovery.FavoriteAddress

internal class FavoriteUrlText(private val item: FavoriteAddress) {
    @Composable
    operator fun invoke() {
        // URLs wider than the space are truncated with an ellipsis instead of wrapping.
        Text(
                        item.url,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
    }

}
