/*
 * Callback that asks onRemoveFavorite to drop a favorite, identifying it by its URL alone.
 */
package com.ralneria.android

import com.ralneria.android.discovery.FavoriteAddress

internal class RemoveFavoriteAction(private val onRemoveFavorite: (String) -> Unit, private val favorite: FavoriteAddress) : () -> Unit {
    override fun invoke() {
        onRemoveFavorite(favorite.url)
    }

}
