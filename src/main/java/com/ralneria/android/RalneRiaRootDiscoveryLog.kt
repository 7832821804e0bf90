/*
 * Passes each discovery log message, with its session id, straight to the view model's
 * onDiscoveryLog as a plain callback.
 */
package com.ralneria.android

internal class RalneRiaRootDiscoveryLog(
    private val viewModel: RalneRiaViewModel
) : Function2<Long, String, Unit> {
    override fun invoke(
        sessionId: Long,
        message: String
    ) {
        viewModel.onDiscoveryLog(
            sessionId,
            message
        )
    }
}
