/*
 * Builds one lazy-list row that passes MyRoute.MEMBERSHIP to onRoute on click, the same route the
 * entitlement card uses to open membership.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.runtime.Composable

class MembershipEntryItem(private val onRoute: (MyRoute) -> Unit) {
    @Composable
    fun LazyItemScope.Show() {
        MyEntry(
            icon = Icons.Filled.CardMembership,
            title = "会员套餐",
            detail = "周期授权、计时套餐和完整权益",
            onClick = { onRoute(MyRoute.MEMBERSHIP) }
        )
    }
}
