/*
 * Builds one lazy-list row that passes MyRoute.SETTINGS to onRoute when clicked.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable

/**
 * Holds no state besides the onRoute callback.
 */
class SettingsEntryItem(private val onRoute: (MyRoute) -> Unit) {
    @Composable
    fun LazyItemScope.Show() {
        MyEntry(
            icon = Icons.Filled.Settings,
            title = "设置",
            detail = "主题和后台播放",
            onClick = { onRoute(MyRoute.SETTINGS) }
        )
    }
}
