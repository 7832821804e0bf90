/*
 * Builds one lazy-list row that reports MyRoute.ABOUT to the caller's onRoute callback when
 * clicked, leaving the navigation itself to that callback.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.runtime.Composable

class AboutEntryItem(private val onRoute: (MyRoute) -> Unit) {
    @Composable
    fun LazyItemScope.Show() {
        MyEntry(
            icon = Icons.Filled.HelpOutline,
            title = "关于与帮助",
            detail = "版本公告、更新日志、使用帮助与客服",
            onClick = { onRoute(MyRoute.ABOUT) }
        )
    }
}
