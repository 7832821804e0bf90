/*
 * Renders the background-play guide banner from the current background play status and the compact
 * overlay setting. It hands the banner two callbacks that write back into states owned by the
 * caller. Both callbacks clear showBackgroundGuide first. One then switches to the My tab's
 * settings route, and the other records the dismissal on the account view model.
 */
package com.ralneria.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralneria.android.account.AccountViewModel
import com.ralneria.android.account.AppSettingsState
import com.ralneria.android.playback.BackgroundPlayStatus

internal class RalneRiaRootBackgroundGuide(
    private val settingsState: AppSettingsState,
    private val selectedTab: MutableState<Int>,
    private val myRoute: MutableState<String>,
    private val accountViewModel: AccountViewModel,
    private val backgroundPlayStatus: MutableState<BackgroundPlayStatus>,
    private val showBackgroundGuide: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Reading the state's value inside the composable makes a later status change recompose
        // the banner with the new status.
        val status = backgroundPlayStatus.value
        val compactPlayerEnabled = settingsState.compactOverlayEnabled
        BackgroundPlayGuideBanner(
            status,
            compactPlayerEnabled,
            {
                showBackgroundGuide.value = false
                // The My tab together with the "SETTINGS" route opens the settings page. Both
                // must change for that page to show.
                selectedTab.value = MY_TAB
                myRoute.value = "SETTINGS"
            },
            {
                showBackgroundGuide.value = false
                accountViewModel.dismissBackgroundGuide()
            }
        )
    }
}
