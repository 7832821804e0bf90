/*
 * Renders the header item of the promotion list inside a lazy item. It caches refresh and logout
 * references to the view model and passes them with the busy flag to PromotionHeader. Both
 * references are rebuilt only when the view model instance changes.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ralneria.android.promotion.PromotionViewModel

internal class PromotionContentHeaderItem(
    private val busy: Boolean,
    private val viewModel: PromotionViewModel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  public override fun invoke(
    item: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // The item is skipped only when the masked flags equal 16 and the composer is skipping. A
    // masked value of 17, with bit 0 also set, does not equal 16, so the body runs.
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            -1893267407,
            changed,
            -1,
            "com.ralneria.android.PromotionContent.<anonymous>.<anonymous>.<anonymous> (PromotionCenterScreen.kt:259)")
      }
      // refresh and logout each live in their own group so their cached slots stay separate, and
      // the order of these two groups must stay the same on every composition.
      composer.startReplaceGroup(-581409181)
      val refreshChanged = composer.changedInstance(viewModel)
      var refresh = composer.rememberedValue()
      if (refreshChanged || refresh === Composer.Empty) {
        refresh = viewModel::refresh
        composer.updateRememberedValue(refresh)
      }
      composer.endReplaceGroup()
      composer.startReplaceGroup(-581407678)
      val logoutChanged = composer.changedInstance(viewModel)
      var logout = composer.rememberedValue()
      if (logoutChanged || logout === Composer.Empty) {
        logout = viewModel::logout
        composer.updateRememberedValue(logout)
      }
      composer.endReplaceGroup()
      @Suppress("UNCHECKED_CAST")
      PromotionHeader(busy, refresh as () -> Unit, logout as () -> Unit, composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
