/*
 * Renders the details section, passing PromotionData fields in as display inputs and wiring each
 * user action to a callback. Generate and mark-read go to the view model, and partnership raises a
 * shared dialog flag. URLs open through openUrl, copy writes to the clipboard, and share is handed
 * to the caller's onShare.
 */
package com.ralneria.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.ralneria.android.promotion.PromotionData
import com.ralneria.android.promotion.PromotionViewModel

internal class PromotionContentDetailsItem(
    private val data: PromotionData,
    private val shareContent: String,
    private val busy: Boolean,
    private val viewModel: PromotionViewModel,
    private val context: Context,
    private val onFeedback: (String) -> Unit,
    private val clipboard: ClipboardManager,
    private val onShare: (String) -> Unit,
    private val partnershipDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        DetailsSection(
            materials = data.materials,
            shareContent = shareContent,
            messages = data.messages,
            weeklyReport = data.weeklyReport,
            withdrawals = data.withdrawals,
            partnership = data.partnership,
            loading = busy,
            onGenerate = remember(viewModel) { viewModel::generate },
            onMarkRead = remember(viewModel) { PromotionContentMarkMessageRead(viewModel) },
            onPartnership = remember {
                {
                    partnershipDialog.value = true
                }
            },
            onOpenUrl = remember(context, onFeedback) {
                { url: String ->
                    openUrl(
                        context = context,
                        url = url,
                        onFeedback = onFeedback
                    )
                }
            },
            onCopy = remember(clipboard, onFeedback) {
                { value: String ->
                    clipboard.setText(AnnotatedString(value))
                    // This runs after setText, so the confirmation comes only once the clipboard
                    // write has been issued.
                    onFeedback("内容已复制，可直接发给好友")
                }
            },
            onShare = onShare
        )
    }
}
