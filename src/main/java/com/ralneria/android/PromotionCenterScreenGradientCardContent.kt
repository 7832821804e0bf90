/*
 * Wraps a content lambda as a skippable, traced body that either skips when the changed flags
 * allow it or calls content between optional trace markers.
 */
package com.ralneria.android

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class PromotionCenterScreenGradientCardContent(
    private val content: (Composer, Int) -> Unit,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(composer: Composer, changed: Int) {
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            160192862,
            changed,
            -1,
            "com.ralneria.android.GradientCard.<anonymous>.<anonymous>.<anonymous> (PromotionCenterScreen.kt:1540)")
      }
      // Passing 0 gives content no changed information from this call.
      content(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
