/*
 * Renders the referral card with the referral data, invite link and share text that the caller
 * supplies. Copying writes the chosen text to the clipboard and then confirms through onFeedback,
 * and sharing goes straight to the caller's onShare.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.ralneria.android.promotion.PromotionData

internal class PromotionContentReferralItem(
    private val data: PromotionData,
    private val link: String,
    private val shareContent: String,
    private val busy: Boolean,
    private val clipboard: ClipboardManager,
    private val onFeedback: (String) -> Unit,
    private val onShare: (String) -> Unit
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ReferralCard(
            referral = data.referral,
            link = link,
            shareContent = shareContent,
            loading = busy,
            onCopy = remember(clipboard, onFeedback) {
                { value: String ->
                    clipboard.setText(AnnotatedString(value))
                    onFeedback("复制成功！快去分享给好友领积分吧")
                }
            },
            onShare = onShare
        )
    }
}
