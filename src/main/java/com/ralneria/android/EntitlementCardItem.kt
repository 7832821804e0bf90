/*
 * Shows the given entitlement in a status card inside a lazy list, and passes MyRoute.MEMBERSHIP
 * to onRoute when the card asks to open membership.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class EntitlementCardItem(
    private val entitlement: EntitlementView,
    private val onRoute: (MyRoute) -> Unit
) {
    @Composable
    fun LazyItemScope.Show() {
        EntitlementStatusCard(
            entitlement = entitlement,
            onOpenMembership = { onRoute(MyRoute.MEMBERSHIP) }
        )
    }
}
