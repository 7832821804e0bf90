/*
 * Renders the points card from points, referral and task data, passing busy as the loading state;
 * the exchange action only raises the shared redeem dialog flag.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralneria.android.promotion.PromotionData

internal class PromotionContentPointsItem(
    private val data: PromotionData,
    private val busy: Boolean,
    private val redeemDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PointsCard(
            points = data.points,
            referral = data.referral,
            tasks = data.tasks,
            onExchange = remember {
                {
                    // Repeated taps just leave the flag true; closing the dialog is left to the
                    // state's owner.
                    redeemDialog.value = true
                }
            },
            loading = busy
        )
    }
}
