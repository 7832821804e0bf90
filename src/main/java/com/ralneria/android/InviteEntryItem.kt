/*
 * Builds one lazy-list row that passes MyRoute.PROMOTION to the caller's onRoute callback when
 * clicked.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable

class InviteEntryItem(private val onRoute: (MyRoute) -> Unit) {
    @Composable
    fun LazyItemScope.Show() {
        MyEntry(
            icon = Icons.Filled.Share,
            title = "邀请好友",
            detail = "和好友一起领取时长奖励",
            badge = "NEW",
            onClick = { onRoute(MyRoute.PROMOTION) }
        )
    }
}
