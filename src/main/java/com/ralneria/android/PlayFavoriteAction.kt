/*
 * Callback that starts playback of a saved favorite.
 */
package com.ralneria.android

import androidx.compose.runtime.MutableState

import com.ralneria.android.discovery.FavoriteAddress

internal class PlayFavoriteAction(private val favorite: FavoriteAddress, private val onStartPlayback: (String, Boolean, String?) -> Unit, private val input: MutableState<String>, private val showFavorites: MutableState<Boolean>) : () -> Unit {
    /**
     * Copies the URL into the input field and hides the panel before calling onStartPlayback with
     * the URL, false and the title.
     */
    override fun invoke() {
        input.value = favorite.url
        showFavorites.value = false
        onStartPlayback(favorite.url, false, favorite.title)
    }

}
