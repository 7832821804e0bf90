package com.ralneria.android

import androidx.compose.runtime.MutableState

import com.ralneria.android.account.AccountViewModel
import com.ralneria.android.discovery.DiscoveryViewModel
import com.ralneria.android.playback.BackgroundPlayStatus

/**
 * Binds the view models and the tab, route and background-status states so that
 * authorizeAndStartPlayback can be called with only its three trailing values.
 */
internal class AuthorizeAndStartPlaybackLambda(
    private val accountModel: AccountViewModel,
    private val audioModel: RalneRiaViewModel,
    private val discoveryModel: DiscoveryViewModel,
    private val selectedTab: MutableState<Int>,
    private val myRoute: MutableState<String>,
    private val backgroundStatus: MutableState<BackgroundPlayStatus>
) : Function3<Any, Any, Any?, Any> {
    /**
     * The casts fix the expected call shape as (String, Boolean, String?); the title may be null.
     * A caller passing other types fails with ClassCastException.
     */
    override fun invoke(
        url: Any,
        saveToFavorites: Any,
        title: Any?
    ): Any = authorizeAndStartPlayback(
        accountModel,
        audioModel,
        discoveryModel,
        selectedTab,
        myRoute,
        backgroundStatus,
        url as String,
        saveToFavorites as Boolean,
        title as String?
    )
}
