/*
 * Collects playback commands from a flow and maps each one to a call on the playback view model.
 * For TOGGLE it asks the toggle policy what to do, given the view model's current state value at
 * the moment the command arrives.
 */
package com.ralneria.android

import com.ralneria.android.account.AccountViewModel
import com.ralneria.android.playback.PlaybackCommand
import com.ralneria.android.playback.PlaybackToggleAction
import com.ralneria.android.playback.PlaybackTogglePolicy

import kotlinx.coroutines.flow.FlowCollector

internal class RalneRiaRootPlaybackCollector(
    private val viewModel: RalneRiaViewModel,
    private val accountViewModel: AccountViewModel
) : FlowCollector<PlaybackCommand> {
    override suspend fun emit(
        command: PlaybackCommand
    ) {
        when (command) {
            PlaybackCommand.TOGGLE -> {
                when (PlaybackTogglePolicy.actionFor(viewModel.state.value)) {
                    PlaybackToggleAction.PAUSE -> viewModel.pause()
                    // Resuming is gated by authorizePlayback: resume runs only inside its
                    // callback, whereas pausing needs no authorization.
                    PlaybackToggleAction.RESUME -> accountViewModel.authorizePlayback {
                        viewModel.resume()
                    }
                    PlaybackToggleAction.IGNORE -> Unit
                }
            }
            PlaybackCommand.STOP -> viewModel.stop()
            // Previous and next are accepted but do nothing here.
            PlaybackCommand.PREVIOUS,
            PlaybackCommand.NEXT -> Unit
        }
    }
}
