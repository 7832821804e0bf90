/*
 * Forwards a discovery error's session id and message unchanged to the view model's
 * onDiscoveryError, exposed as a two-argument callback.
 */
package com.ralneria.android

internal class RalneRiaRootDiscoveryError(
    private val viewModel: RalneRiaViewModel
) : Function2<Long, String, Unit> {
    override fun invoke(
        sessionId: Long,
        message: String
    ) {
        viewModel.onDiscoveryError(
            sessionId,
            message
        )
    }
}
