/*
 * Adapts the view model into a one-argument callback that marks the message with the given id as
 * read.
 */
package com.ralneria.android

import com.ralneria.android.promotion.PromotionViewModel

internal class PromotionContentMarkMessageRead(
    private val receiver: PromotionViewModel,
) : Function1<String, Unit> {
  public override fun invoke(messageId: String) {
    receiver.markMessageRead(messageId)
  }
}
