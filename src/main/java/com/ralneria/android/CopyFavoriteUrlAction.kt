/*
 * Callback that puts the favorite's URL on the clipboard as annotated text, replacing whatever the
 * clipboard held before.
 */
package com.ralneria.android

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.ralneria.android.discovery.FavoriteAddress

internal class CopyFavoriteUrlAction(private val clipboard: ClipboardManager, private val favorite: FavoriteAddress) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(favorite.url))
    }

}
