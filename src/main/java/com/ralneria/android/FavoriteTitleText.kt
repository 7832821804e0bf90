/*
 * Shows a favorite's title as one line of semibold body-large text.
 */
package com.ralneria.android

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.ralneria.android.discovery.FavoriteAddress

internal class FavoriteTitleText(private val item: FavoriteAddress) {
    @Composable
    operator fun invoke() {
        // Long titles are cut to a single line ending in an ellipsis rather than wrapping, so the
        // title never takes more than one line.
        Text(
                        item.title,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
    }

}
