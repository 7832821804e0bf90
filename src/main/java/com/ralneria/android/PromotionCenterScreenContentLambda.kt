/*
 * Holds the promotion center's content arguments. When invoked as a two-argument function, it
 * forwards them with the composer and changed flags to promotionCenterScreenContent.
 */
package com.ralneria.android

import androidx.compose.runtime.Composer
import com.ralneria.android.promotion.PagedResult
import com.ralneria.android.promotion.PromotionMaterial
import com.ralneria.android.promotion.PromotionMessage
import com.ralneria.android.promotion.WithdrawalRequest
import com.ralneria.android.promotion.PartnershipApplication
import com.ralneria.android.promotion.PromotionWeeklyReport

internal class PromotionCenterScreenContentLambda(
    val materials: PagedResult<PromotionMaterial>,
    val shareContent: String,
    val messages: PagedResult<PromotionMessage>,
    val weeklyReport: PromotionWeeklyReport?,
    val withdrawals: List<WithdrawalRequest>,
    val partnership: PartnershipApplication?,
    val busy: Boolean,
    val onSelectTool: (PromotionTool) -> Unit,
    val onGenerate: () -> Unit,
    val onMarkRead: (String) -> Unit,
    val onOpenUrl: (String) -> Unit,
    val onCopy: (String) -> Unit,
    val tab: Int,
    val page: Int,
) : Function2<Composer?, Int?, Unit> {
  /**
   * Both composer and changed are nullable here and are passed on as they are, with no null check
   * of this call's own. tab and page are also forwarded unchanged, with no clamping here.
   */
  public override fun invoke(
    composer: Composer?,
    changed: Int?,
  ) {
    promotionCenterScreenContent(
        materials,
        shareContent,
        messages,
        weeklyReport,
        withdrawals,
        partnership,
        busy,
        onSelectTool,
        onGenerate,
        onMarkRead,
        onOpenUrl,
        onCopy,
        tab,
        page,
        composer,
        changed,
    )
  }
}
