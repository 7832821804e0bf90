package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager

import com.ralneria.android.discovery.FavoriteAddress

/**
 * One row of the favorites list, with each card action kept across recompositions.
 */
@Suppress("NOTHING_TO_INLINE", "unused")
internal class DiscoverFavoriteItem(private val items: kotlin.collections.List<FavoriteAddress>, private val input: MutableState<String>, private val showFavorites: MutableState<Boolean>, private val onStartPlayback: (String, Boolean, String?) -> Unit, private val onRemoveFavorite: (String) -> Unit, private val clipboard: ClipboardManager, private val editingFavorite: MutableState<FavoriteAddress?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside the items list.
        val item = items[index]
        FavoriteCard(
                        item = item,
                        onPlay = remember<kotlin.Function0<Unit>>(
                            item,
                            input,
                            showFavorites,
                            onStartPlayback
                        ) { PlayFavoriteAction(item, onStartPlayback, input, showFavorites) },
                        onEdit = remember<kotlin.Function0<Unit>>(
                            item,
                            showFavorites
                        ) { EditFavoriteAction(item, editingFavorite, showFavorites) },
                        onRemove = remember<kotlin.Function0<Unit>>(
                            item,
                            onRemoveFavorite
                        ) { RemoveFavoriteAction(onRemoveFavorite, item) },
                        onCopy = remember<kotlin.Function0<Unit>>(item, clipboard) { CopyFavoriteUrlAction(clipboard, item) }
                    )
    }

}
