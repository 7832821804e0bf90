package com.ralneria.android

import androidx.compose.runtime.Composer
import com.ralneria.android.promotion.PagedResult
import com.ralneria.android.promotion.PartnershipApplication
import com.ralneria.android.promotion.PromotionWeeklyReport

/**
 * Captures every argument of the screen content call so it can be passed around as a composable
 * lambda taking a composer and a changed mask.
 */
class PromotionCenterScreenContentLambda(
    val promotions: PagedResult<PromotionItem>,
    val query: String,
    val messages: PagedResult<PromotionMessageItem>,
    val report: PromotionWeeklyReport?,
    val items: List<PromotionResourceItem>,
    val application: PartnershipApplication?,
    val busy: Boolean,
    val onAction: (PromotionHubIntent) -> Unit,
    val onRefresh: () -> Unit,
    val onRead: (String) -> Unit,
    val onApply: (String) -> Unit,
    val onDismiss: (String) -> Unit,
    val tab: Int,
    val page: Int,
) : Function2<Composer?, Int?, Unit> {
  public override fun invoke(
    composer: Composer?,
    changed: Int?,
  ) {
    // Arguments are forwarded in declaration order, with the composer and changed mask last, so
    // the order here must track promotionCenterScreenContent's parameter list exactly.
    promotionCenterScreenContent(
        promotions,
        query,
        messages,
        report,
        items,
        application,
        busy,
        onAction,
        onRefresh,
        onRead,
        onApply,
        onDismiss,
        tab,
        page,
        composer,
        changed,
    )
  }
}
