/*
 * Renders one favorites-list row: it takes the favorite at the given index and hands it to
 * FavoriteCard with play, edit, remove and copy callbacks. Those callbacks close over the shared
 * MutableState values and handlers passed to the constructor, so tapping a card changes state seen
 * by the whole screen.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager

import com.ralneria.android.discovery.FavoriteAddress

internal class DiscoverFavoriteItem(private val items: List<FavoriteAddress>, private val input: MutableState<String>, private val showFavorites: MutableState<Boolean>, private val onStartPlayback: (String, Boolean, String?) -> Unit, private val onRemoveFavorite: (String) -> Unit, private val clipboard: ClipboardManager, private val editingFavorite: MutableState<FavoriteAddress?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise the list lookup throws.
        val item = items[index]
        // Each callback is wrapped in remember, keyed on values it captures, so the same action
        // object survives recomposition and is rebuilt only when one of those keys changes.
        FavoriteCard(
                        item = item,
                        onPlay = remember<() -> Unit>(
                            item,
                            input,
                            showFavorites,
                            onStartPlayback
                        ) { PlayFavoriteAction(item, onStartPlayback, input, showFavorites) },
                        onEdit = remember<() -> Unit>(
                            item,
                            showFavorites
                        ) { EditFavoriteAction(item, editingFavorite, showFavorites) },
                        onRemove = remember<() -> Unit>(
                            item,
                            onRemoveFavorite
                        ) { RemoveFavoriteAction(onRemoveFavorite, item) },
                        onCopy = remember<() -> Unit>(item, clipboard) { CopyFavoriteUrlAction(clipboard, item) }
                    )
    }

}
