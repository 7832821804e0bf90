/*
 * Builds one lazy-list row whose click passes MyRoute.ACCOUNT to the caller-supplied onRoute
 * callback.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable

class AccountEntryItem(private val onRoute: (MyRoute) -> Unit) {
    @Composable
    fun LazyItemScope.Show() {
        MyEntry(
            icon = Icons.Filled.Person,
            title = "账号与权益",
            detail = "登录信息、设备管理与退出登录",
            onClick = { onRoute(MyRoute.ACCOUNT) }
        )
    }
}
