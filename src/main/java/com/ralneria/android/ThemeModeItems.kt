/*
 * Lists every theme mode as a clickable row with a radio button and a label, all inside one lazy
 * item. A radio shows as selected when its mode equals state.theme. Tapping either the row or the
 * radio calls setTheme with that row's mode, so the selection changes only through the view model.
 */
package com.ralneria.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralneria.android.account.AccountViewModel
import com.ralneria.android.account.AppSettingsState
import com.ralneria.android.account.LocalThemeMode

@Composable
internal fun LazyItemScope.ThemeModeItems(
    state: AppSettingsState,
    viewModel: AccountViewModel
) {
    // One row per theme mode, all inside a single lazy item
    for (mode in LocalThemeMode.entries) {
        // The row and its radio each remember their own callback, keyed on the view model and the
        // mode, and both issue the same setTheme call.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(viewModel, mode) { { viewModel.setTheme(mode) } }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RadioButton(
                selected = state.theme == mode,
                onClick = remember(viewModel, mode) { { viewModel.setTheme(mode) } }
            )
            Text(
                when (mode) {
                    LocalThemeMode.SYSTEM -> "跟随系统"
                    LocalThemeMode.LIGHT -> "浅色"
                    LocalThemeMode.DARK -> "深色"
                }
            )
        }
    }
}
