/*
 * Turns the view model's onFlvRequest into a three-argument callback, passing the session id, URL
 * and request header map through as received, in the same order.
 */
package com.ralneria.android

internal class RalneRiaRootFlvRequest(
    private val viewModel: RalneRiaViewModel
) : Function3<Long, String, Map<String, String>, Unit> {
    override fun invoke(
        sessionId: Long,
        url: String,
        requestHeaders: Map<String, String>
    ) {
        viewModel.onFlvRequest(
            sessionId,
            url,
            requestHeaders
        )
    }
}
