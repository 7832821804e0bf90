/*
 * Draws one Material icon for a navigation bar. Its image and accessibility text both follow
 * isPlaying, which is fixed when the instance is built, so switching between the pause and play
 * looks takes a new instance.
 */
package com.ralneria.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class RalneRiaNavigationBarIcon(
    private val isPlaying: Boolean
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (isPlaying) {
                Icons.Filled.Pause
            } else {
                Icons.Filled.PlayArrow
            },
            contentDescription = if (isPlaying) {
                "暂停"
            } else {
                "打开播放器"
            }
        )
    }
}
