/*
 * Captures everything the promotion list needs, including the selection, commission, redeem and
 * withdrawal form states. When applied to a LazyListScope, it hands all of these, with the scope,
 * to promotionListContent.
 */
package com.ralneria.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.ralneria.android.promotion.PromotionData
import com.ralneria.android.promotion.PromotionViewModel

/**
 * The MutableState fields are the same objects the creator holds, so writes made through
 * promotionListContent are visible to every other holder of those states.
 */
internal class PromotionListContentLambda(
    val data: PromotionData,
    val busy: Boolean,
    val model: PromotionViewModel,
    val selection: MutableState<PromotionSelection?>,
    val shareTitle: String,
    val shareSubtitle: String,
    val clipboard: ClipboardManager,
    val onFeedback: (String) -> Unit,
    val onShare: (String) -> Unit,
    val commissionShown: MutableState<Boolean>,
    val redeemPoints: MutableState<String>,
    val withdrawalChannel: MutableState<String>,
    val withdrawalAmount: MutableState<Double>,
    val withdrawalAccount: MutableState<String>,
    val context: Context,
) : Function1<LazyListScope, Unit> {
  /**
   * Each call forwards the values captured at construction, so a change in data or busy needs a
   * new instance of this lambda to take effect.
   */
  public override fun invoke(scope: LazyListScope) {
    // The scope is passed last; the states go in the same order as declared, so swapping
    // two same-typed states would compile but mix up their values.
    promotionListContent(
        data,
        busy,
        model,
        selection,
        shareTitle,
        shareSubtitle,
        clipboard,
        onFeedback,
        onShare,
        commissionShown,
        redeemPoints,
        withdrawalChannel,
        withdrawalAmount,
        withdrawalAccount,
        context,
        scope,
    )
  }
}
