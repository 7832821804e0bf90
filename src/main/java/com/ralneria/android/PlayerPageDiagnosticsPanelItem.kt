/*
 * Wraps DiagnosticsPanel as a lazy list item and passes the view model straight through.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PlayerPageDiagnosticsPanelItem(viewModel: RalneRiaViewModel) {
    DiagnosticsPanel(viewModel)
}
