package com.ralneria.android.playback

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class Media3SessionPlayer(
    private val onCommand: (PlaybackCommand) -> Unit,
) : SimpleBasePlayer(Looper.getMainLooper()) {
    /**
     * Changes only through update, never through a controller request, so controllers see the
     * state the app reports.
     */
    private var playing = false
    private var title = "RalneRia"

    fun update(
        title: String? = null,
        playing: Boolean? = null,
    ) {
        title?.takeIf { it.isNotBlank() }?.let { this.title = it }
        if (playing != null && playing != this.playing) {
            this.playing = playing
        }
        // Called even when nothing changed.
        invalidateState()
    }

    override fun getState(): State {
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist("RalneRia")
            .setIsPlayable(true)
            .build()
        val item = MediaItem.Builder()
            .setMediaId(MEDIA_ID)
            .setMediaMetadata(metadata)
            .build()
        val itemData = MediaItemData.Builder(MEDIA_ID)
            .setMediaItem(item)
            .setMediaMetadata(metadata)
            .setIsDynamic(true)
            .setIsSeekable(false)
            .build()
        // These are the only commands controllers are offered; seeking within the item is not
        // among them.
        val commands = Player.Commands.Builder()
            .addAll(
                Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
                Player.COMMAND_GET_METADATA,
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_STOP,
                Player.COMMAND_PLAY_PAUSE,
            )
            .build()
        return State.Builder()
            .setAvailableCommands(commands)
            .setPlayWhenReady(playing, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaybackState(Player.STATE_READY)
            .setPlaylist(listOf(itemData))
            .setCurrentMediaItemIndex(0)
            .setContentPositionMs(0L)
            .setContentBufferedPositionMs(PositionSupplier.getConstant(0L))
            .setTotalBufferedDurationMs(PositionSupplier.getConstant(0L))
            .build()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        // Example: playing is true and a controller asks for pause, so false differs from true and
        // TOGGLE is sent; a play request while already playing sends nothing. playing stays
        // unchanged until update reports the result.
        if (playWhenReady != playing) {
            onCommand(PlaybackCommand.TOGGLE)
        }
        return Futures.immediateVoidFuture()
    }

    /**
     * Next and previous are sent to the bus by the session callback, so this handler has nothing
     * to do.
     */
    override fun handleSeek(
        mediaItemIndex: Int,
        positionMs: Long,
        seekCommand: Int,
    ): ListenableFuture<*> = Futures.immediateVoidFuture()

    /**
     * Leaves playing unchanged; the service marks it paused when it handles its own stop action.
     */
    override fun handleStop(): ListenableFuture<*> {
        onCommand(PlaybackCommand.STOP)
        return Futures.immediateVoidFuture()
    }

    override fun handleSetMediaItems(
        mediaItems: List<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
    ): ListenableFuture<*> = Futures.immediateVoidFuture()

    companion object {
        private const val MEDIA_ID = "ralneria-native-live"
    }
}
