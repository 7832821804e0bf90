/*
 * Renders the discover card, where the user types or pastes a live-stream link, picks a platform
 * hint, optionally marks the link to be saved, and starts playback. Every editable value arrives
 * as a caller-owned MutableState, so this composable only reads and writes that shared state and
 * keeps none of its own. The start button passes the current link text and the save flag to
 * onStartPlayback, with null as the third argument. The RalneRiaState and the authorization flag
 * and message decide whether the button is enabled, what it shows, and which status and error
 * lines appear below it.
 */
package com.ralneria.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralneria.android.discovery.LivePlatform

/**
 * Recomposes whenever any of the passed states change, because each one is read here during
 * composition.
 */
@Composable
internal fun DiscoverPageContent(
    selectedPlatformTip: MutableState<LivePlatform>,
    input: MutableState<String>,
    state: RalneRiaState,
    playbackAuthorizationBusy: Boolean,
    onStartPlayback: (String, Boolean, String?) -> Unit,
    saveDiscoveredToFavorites: MutableState<Boolean>,
    playbackAuthorizationMessage: String?,
    showFavorites: MutableState<Boolean>,
    clipboardManager: ClipboardManager,
    onOpenMembership: () -> Unit,
) {
    Column(
        modifier = Modifier
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.28f), RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text("SIGNAL INPUT", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, style = MaterialTheme.typography.labelSmall)
                Text("解析直播链接", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            // Opens the favorites list only by setting showFavorites to true; closing it is left
            // to whoever reads that state. The clip comes before clickable so the touch ripple
            // stays inside the rounded corners.
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { showFavorites.value = true },
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.25f))
            ) {
                Icon(Icons.Filled.StarBorder, "常用链接", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(8.dp).size(20.dp))
            }
        }

        // Reads the platform once per composition and passes that value to the badges. Their
        // callback writes the chosen platform back into the shared state, which triggers a
        // recomposition with the new selection.
        val selectedPlatform = selectedPlatformTip.value
        SupportedPlatformBadges(selectedPlatform, { selectedPlatformTip.value = it })

        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("直播链接") },
            placeholder = { Text("https://live.douyin.com/...") },
            trailingIcon = {
                if (input.value.isNotBlank()) {
                    // Shown only when the input holds non-whitespace text. Tapping it resets the
                    // input to an empty string, which also hides this button and disables the
                    // start button.
                    IconButton(onClick = { input.value = "" }) {
                        Icon(Icons.Filled.Close, "清空")
                    }
                }
            },
            minLines = 2,
            shape = RoundedCornerShape(14.dp)
        )

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Makes the whole row, label included, toggle the flag. The Checkbox below writes the
            // same state directly, so a tap on either one has the same effect.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { saveDiscoveredToFavorites.value = !saveDiscoveredToFavorites.value }
                    .padding(end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = saveDiscoveredToFavorites.value,
                    onCheckedChange = { saveDiscoveredToFavorites.value = it }
                )
                Text("解析成功后保存到常用地址", style = MaterialTheme.typography.bodySmall)
            }

            // Replaces the whole input rather than appending to it. If the clipboard holds no
            // text, getText returns null and the input is left unchanged.
            TextButton(
                onClick = { clipboardManager.getText()?.text?.let { input.value = it } },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
            ) {
                Icon(Icons.Filled.ContentPaste, null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("粘贴", style = MaterialTheme.typography.labelSmall)
            }
        }

        // True while discovery, opening or playback is underway, or while authorization is
        // pending. For example, in the Playing state the button stays disabled even with a valid
        // link, so a second start cannot be sent until the state moves on.
        val playbackWorking = state is RalneRiaState.Discovering || state is RalneRiaState.Opening || state is RalneRiaState.Playing || playbackAuthorizationBusy
        // Enabled only when the input is not blank and no work is in progress. A link of only
        // spaces counts as blank.
        Button(
            onClick = { onStartPlayback(input.value, saveDiscoveredToFavorites.value, null) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = input.value.isNotBlank() && !playbackWorking,
            shape = RoundedCornerShape(14.dp)
        ) {
            if (playbackWorking) {
                // A pending authorization takes precedence, showing a spinner and "验证中". Otherwise
                // the busy state shows the equalizer icon and "解析中".
                if (playbackAuthorizationBusy) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.GraphicEq, null, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(8.dp))
                Text(if (playbackAuthorizationBusy) "验证中" else "解析中")
            } else {
                Icon(Icons.Filled.PlayArrow, null)
                Spacer(Modifier.width(8.dp))
                Text("开始播放")
            }
        }

        // Gets the same authorization flag, so its status text can stay consistent with the button
        // label.
        DiscoveryStatus(state, playbackAuthorizationBusy)

        // Shown only when a message exists. It pairs the error text with a route to the membership
        // page through onOpenMembership.
        if (playbackAuthorizationMessage != null) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(playbackAuthorizationMessage, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onOpenMembership, contentPadding = PaddingValues(0.dp)) {
                    Text("前往会员状态")
                }
            }
        }
    }
}
