package com.ralneria.android

internal class MainActivityKtRalneRiaRootDiscoveryError(
    private val viewModel: RalneRiaViewModel
) : Function2<Long, String, Unit> {
    /**
     * Forwards the Long and the message to onDiscoveryError unchanged.
     */
    override fun invoke(
        p1: Long,
        p2: String
    ) {
        viewModel.onDiscoveryError(
            p1,
            p2
        )
    }
}
