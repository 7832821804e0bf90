package com.ralneria.android

internal class MainActivityKtRalneRiaRootDiscoveryLog(
    private val viewModel: RalneRiaViewModel
) : Function2<Long, String, Unit> {
    /**
     * Forwards the Long and the message to onDiscoveryLog unchanged.
     */
    override fun invoke(
        p1: Long,
        p2: String
    ) {
        viewModel.onDiscoveryLog(
            p1,
            p2
        )
    }
}
