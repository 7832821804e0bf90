/*
 * Shows a lazy-list item with a fixed headline and a second line chosen from the server account's
 * authentication state.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.ralneria.android.account.ServerAccountState

internal class MembershipPromptItem(private val serverState: State<ServerAccountState>) {
    @Composable internal fun Content(item: LazyItemScope) = with(item) {
        Text("找到适合你的播放方式", style = MaterialTheme.typography.headlineMedium)
        // Reading the State here subscribes this composable, so the line switches when
        // authentication changes.
        Text(
            if (serverState.value.isAuthenticated) "告诉我们你的使用频率，我们会把更划算的套餐放在前面。" else "请先登录服务端账号查看可用套餐。",
        )
    }
}
