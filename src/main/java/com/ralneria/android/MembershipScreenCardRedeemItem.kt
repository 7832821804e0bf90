/*
 * Renders the card-key redemption card as a lazy-list item; a tap sets the shared dialog flag
 * true, which this class never resets.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MembershipScreenCardRedeemItem(private val showCardRedeemDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        CardKeyRedemptionCard(
            onClick = { showCardRedeemDialog.value = true },
        )
    }
}
