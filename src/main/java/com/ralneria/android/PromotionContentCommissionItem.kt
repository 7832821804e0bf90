/*
 * Renders the commission section and routes its apply action by real-name status. An approved
 * status opens the withdrawal dialog, and a pending one sends a review message through onFeedback.
 * Any other status opens the real-name dialog. The rules link only raises the rules flag.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralneria.android.promotion.PromotionData
import com.ralneria.android.promotion.isApprovedStatus

internal class PromotionContentCommissionItem(
    private val data: PromotionData,
    private val onFeedback: (String) -> Unit,
    private val busy: Boolean,
    private val withdrawalDialog: MutableState<Boolean>,
    private val realNameDialog: MutableState<Boolean>,
    private val rulesDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        CommissionSection(
            commission = data.commission,
            commissionEnabled = data.commissionEnabled,
            commissionStatus = data.referral.commissionApplicationStatus,
            ledger = data.commissionLedger,
            rules = data.commissionRules,
            onApply = remember(data, onFeedback) {
                {
                    if (isApprovedStatus(data.commission.realNameStatus)) {
                        withdrawalDialog.value = true
                    } else if (isPendingStatus(data.commission.realNameStatus)) {
                        onFeedback("实名认证审核中，通过后即可申请提现")
                    } else {
                        realNameDialog.value = true
                    }
                }
            },
            onOpenRules = remember {
                {
                    rulesDialog.value = true
                }
            },
            loading = busy
        )
    }
}
