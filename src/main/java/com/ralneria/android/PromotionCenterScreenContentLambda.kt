package com.ralneria.android

import androidx.compose.runtime.Composer
import com.ralneria.android.promotion.PagedResult
import com.ralneria.android.promotion.PromotionMaterial
import com.ralneria.android.promotion.PromotionMessage
import com.ralneria.android.promotion.WithdrawalRequest
import com.ralneria.android.promotion.PartnershipApplication
import com.ralneria.android.promotion.PromotionWeeklyReport

/**
 * Captures every argument of the screen content call so it can be passed around as a composable
 * lambda taking a composer and a changed mask.
 */
internal class PromotionCenterScreenContentLambda(
    val promotions: PagedResult<PromotionMaterial>,
    val query: String,
    val messages: PagedResult<PromotionMessage>,
    val report: PromotionWeeklyReport?,
    val items: List<WithdrawalRequest>,
    val application: PartnershipApplication?,
    val busy: Boolean,
    val onAction: (PromotionTool) -> Unit,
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
