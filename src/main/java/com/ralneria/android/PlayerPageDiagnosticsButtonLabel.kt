/*
 * Draws the content of the diagnostics toggle button: a tune icon, a 6 dp gap, then wording chosen
 * from the shared showDiagnostics flag.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.PlayerPageDiagnosticsButtonLabel(showDiagnostics: MutableState<Boolean>) {
    Icon(Icons.Default.Tune, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // Reading showDiagnostics.value here makes the label recompose when the flag flips: true shows
    // the collapse wording and false shows the view wording.
    Text(if (showDiagnostics.value) "收起播放观测" else "查看播放观测")
}
