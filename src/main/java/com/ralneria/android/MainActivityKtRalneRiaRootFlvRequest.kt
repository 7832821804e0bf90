package com.ralneria.android

internal class MainActivityKtRalneRiaRootFlvRequest(
    private val viewModel: RalneRiaViewModel
) : Function3<Long, String, Map<String, String>, Unit> {
    /**
     * Passes the Long, String and map to onFlvRequest in the same order, without any checks.
     */
    override fun invoke(
        p1: Long,
        p2: String,
        p3: Map<String, String>
    ) {
        viewModel.onFlvRequest(
            p1,
            p2,
            p3
        )
    }
}
