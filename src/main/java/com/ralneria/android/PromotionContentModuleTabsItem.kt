/*
 * Renders the module tabs bound to a shared MutableState: its value picks the selected tab, and
 * choosing a tab writes the new module back.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralneria.android.promotion.PromotionData

internal class PromotionContentModuleTabsItem(
    private val data: PromotionData,
    private val selectedModule: MutableState<PromotionModule>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        PromotionModuleTabs(
            selected = selectedModule.value,
            commissionEnabled = data.commissionEnabled,
            onSelect = remember {
                { module: PromotionModule -> selectedModule.value = module }
            }
        )
    }
}
