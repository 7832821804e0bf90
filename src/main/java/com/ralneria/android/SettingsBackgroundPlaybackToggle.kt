/*
 * Builds a toggle callback that passes each new enabled value to setBackgroundPlaybackEnabled on
 * the given view model.
 */
package com.ralneria.android

import com.ralneria.android.account.AccountViewModel

internal fun SettingsBackgroundPlaybackToggle(viewModel: AccountViewModel): (Boolean) -> Unit = { enabled ->
    viewModel.setBackgroundPlaybackEnabled(enabled)
}
