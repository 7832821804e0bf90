package com.ralneria.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralneria.android.discovery.LivePlatform
import com.ralneria.android.playback.BackgroundPlayStatus

/** The stream the player holds: its title and where it comes from. */
data class TrackSummary(
    val title: String,
    val url: String,
    val platform: LivePlatform,
)

/** Tells what happens to playback when the app leaves the screen, with a way to the settings. */
@Composable
internal fun BackgroundPlayGuideBanner(
    status: BackgroundPlayStatus,
    compactPlayerEnabled: Boolean,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    val message = when {
        !status.backgroundPlaybackEnabled -> "后台播放已关闭：离开应用时会停止播放。"
        compactPlayerEnabled && !status.overlayPermissionGranted -> "后台播放已开启；授予悬浮窗权限后，离开应用时可显示灵动岛。"
        else -> "后台播放已开启：离开应用后继续播放，可在通知栏控制。"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSecondaryContainer)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onOpenSettings) { Text("去设置") }
                OutlinedButton(onClick = onDismiss) { Text("知道了") }
            }
        }
    }
}

/** The native player's queue figures and the session log. */
@Composable
internal fun DiagnosticsPanel(viewModel: RalneRiaViewModel) {
    val queue by viewModel.queueDiagnostics.collectAsState()
    val logs by viewModel.logs.collectAsState()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("播放观测", fontWeight = FontWeight.SemiBold)
            Text("队列 ${queue.fillPercent}%（${queue.queuedBytes}/${queue.capacityBytes} B）", style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(progress = { queue.fillPercent / 100f }, modifier = Modifier.fillMaxWidth())
            Text("丢弃 ${queue.droppedBytes} B · 欠载 ${queue.underruns} 次", style = MaterialTheme.typography.bodySmall)
            viewModel.localLogPath?.let { Text("日志文件：$it", style = MaterialTheme.typography.labelSmall) }
            logs.forEach { line -> Text(line, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/** The experimental mode's card: its stage as progress, with its status lines. */
@Composable
internal fun PlaybackEnhancementCard(model: PlaybackEnhancementCardModel, stage: PlaybackEnhancementStage, queue: QueueDiagnostics) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(model.icon, contentDescription = null, tint = model.accent, modifier = Modifier.size(20.dp))
                Text(model.title, fontWeight = FontWeight.SemiBold)
            }
            LinearProgressIndicator(progress = { stage.progress }, color = model.accent, modifier = Modifier.fillMaxWidth())
            model.statuses.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (model.showLatencyMetrics) {
                Text("缓冲占用 ${queue.fillPercent}%", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
