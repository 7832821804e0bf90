package com.ralneria.android

import androidx.compose.runtime.Composer

import com.ralneria.android.account.ServerAccountState

/**
 * Freezes the twenty-two arguments of ralneRiaContent, including both changed values, so the content
 * can be invoked later with just a Composer and an Int.
 */
internal class RalneRiaContentLambda(
    private val state: RalneRiaState,
    private val account: ServerAccountState,
    private val authorizationBusy: Boolean,
    private val authorizationMessage: String,
    private val favorites: List<*>,
    private val recents: List<*>,
    private val syncNotice: String,
    private val syncBusy: Boolean,
    private val onOpenMembership: () -> Unit,
    private val onClearRecent: () -> Unit,
    private val onStartPlayback: (Any?, Any?, Any?) -> Unit,
    private val onSyncFavorites: () -> Unit,
    private val webViewFallback: Boolean,
    private val isPlaying: Boolean,
    private val onStop: () -> Unit,
    private val onRemoveFavorite: (Any?) -> Unit,
    private val onSaveFavorite: (Any?, Any?) -> Unit,
    private val onRenameFavorite: (Any?, Any?) -> Unit,
    private val onOpenPlayer: () -> Unit,
    private val lastInput: String,
    private val changed: Int,
    private val changed1: Int
) : Function2<Any, Any, Any> {
    /**
     * composer must be a Composer and force an Int. Position matters here because many parameters
     * share types: three String slots, two List slots and several () -> Unit callbacks, which a
     * reorder would silently mix up.
     */
    override fun invoke(
        composer: Any,
        force: Any
    ): Any = ralneRiaContent(
        state,
        account,
        authorizationBusy,
        authorizationMessage,
        favorites,
        recents,
        syncNotice,
        syncBusy,
        onOpenMembership,
        onClearRecent,
        onStartPlayback,
        onSyncFavorites,
        webViewFallback,
        isPlaying,
        onStop,
        onRemoveFavorite,
        onSaveFavorite,
        onRenameFavorite,
        onOpenPlayer,
        lastInput,
        changed,
        changed1,
        composer as Composer,
        force as Int
    )
}
