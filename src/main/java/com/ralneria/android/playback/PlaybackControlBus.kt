/*
 * A process-wide broadcast of playback commands that any number of collectors can observe.
 */
package com.ralneria.android.playback

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PlaybackControlBus {
    private val commandsFlow = MutableSharedFlow<PlaybackCommand>(extraBufferCapacity = 4)

    val commands: SharedFlow<PlaybackCommand> = commandsFlow.asSharedFlow()

    fun send(command: PlaybackCommand) {
        // Never suspends, and the result is ignored. A command is lost when nobody is collecting,
        // or when four commands are already buffered.
        commandsFlow.tryEmit(command)
    }
}
