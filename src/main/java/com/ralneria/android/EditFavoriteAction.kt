/*
 * Callback that marks the favorite as the one being edited and then hides the favorites panel,
 * both through shared MutableState.
 */
package com.ralneria.android

import androidx.compose.runtime.MutableState

import com.ralneria.android.discovery.FavoriteAddress

internal class EditFavoriteAction(private val favorite: FavoriteAddress, private val editingFavorite: MutableState<FavoriteAddress?>, private val showFavorites: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        editingFavorite.value = favorite
        showFavorites.value = false
    }

}
