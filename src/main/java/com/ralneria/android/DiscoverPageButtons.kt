/*
 * Draws the favorites panel's button row: one button opens the add-favorite form, the other closes
 * the panel, both by writing to the shared MutableState flags.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DiscoverPageButtons(private val newFavoriteTitle: MutableState<String>, private val newFavoriteUrl: MutableState<String>, private val showAddFavorite: MutableState<Boolean>, private val showFavorites: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.Top) {
            // Clears the draft title and URL before showing the add form, so it opens empty
            // instead of holding an earlier entry, and hides the favorites panel at the same time.
            OutlinedButton(
                        onClick = {
                            newFavoriteTitle.value = ""
                            newFavoriteUrl.value = ""
                            showAddFavorite.value = true
                            showFavorites.value = false
                        },
                        content = FavoritesPanelLabels.addFavorite
                    )
            Spacer(Modifier.width(8.dp))
            // Closing only flips showFavorites; the draft fields keep their values.
            TextButton(onClick = { showFavorites.value = false }, content = FavoritesPanelLabels.close)
        }
    }

}
