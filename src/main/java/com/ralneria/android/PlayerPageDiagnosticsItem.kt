/*
 * Puts a full-width outlined button in a lazy list item that flips the shared showDiagnostics
 * flag, and draws its label from that same state.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.PlayerPageDiagnosticsItem(showDiagnostics: MutableState<Boolean>) {
    OutlinedButton(
        onClick = remember(showDiagnostics) {
            { showDiagnostics.value = !showDiagnostics.value }
        },
        modifier = Modifier.fillMaxWidth()
    ) { PlayerPageDiagnosticsButtonLabel(showDiagnostics) }
}
