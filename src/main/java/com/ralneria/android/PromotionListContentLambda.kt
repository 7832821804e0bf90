package com.ralneria.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.ralneria.android.promotion.PromotionData
import com.ralneria.android.promotion.PromotionViewModel

/**
 * Holds the inputs for one lazy list's content block, so the list builder receives a plain
 * LazyListScope callback instead of a closure.
 */
internal class PromotionListContentLambda(
    val data: PromotionData,
    val busy: Boolean,
    val model: PromotionViewModel,
    val state: MutableState<PromotionSelection?>,
    val title: String,
    val subtitle: String,
    val clipboard: ClipboardManager,
    val onCopy: (String) -> Unit,
    val onClose: (String) -> Unit,
    val state1: MutableState<Boolean>,
    val state2: MutableState<String>,
    val state3: MutableState<String>,
    val state4: MutableState<Double>,
    val state5: MutableState<String>,
    val context: Context,
) : Function1<LazyListScope, Unit> {
  public override fun invoke(scope: LazyListScope) {
    // The scope is passed last; the numbered states go in the same order as declared, so swapping
    // two same-typed states would compile but mix up their values.
    promotionListContent(
        data,
        busy,
        model,
        state,
        title,
        subtitle,
        clipboard,
        onCopy,
        onClose,
        state1,
        state2,
        state3,
        state4,
        state5,
        context,
        scope,
    )
  }
}
