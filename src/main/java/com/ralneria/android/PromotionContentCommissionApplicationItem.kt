/*
 * Renders the commission application card from promotion data, passing the busy flag as its
 * loading state.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralneria.android.promotion.PromotionData

internal class PromotionContentCommissionApplicationItem(
    private val data: PromotionData,
    private val busy: Boolean,
    private val partnershipDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        CommissionApplicationCard(
            partnership = data.partnership,
            onApply = remember {
                {
                    // This only raises the shared flag, so whoever owns this MutableState shows
                    // the dialog and puts it back to false.
                    partnershipDialog.value = true
                }
            },
            loading = busy
        )
    }
}
