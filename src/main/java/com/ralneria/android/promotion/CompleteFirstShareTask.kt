/*
 * Marks the first-share promotion task complete and returns the task the authenticated API sends
 * back.
 */
package com.ralneria.android.promotion

internal class CompleteFirstShareTask(
    private val viewModel: PromotionViewModel,
    private val requestId: String,
) {
    /**
     * The same requestId is sent twice, inside the request body and as a separate call argument.
     */
    suspend operator fun invoke(): PromotionTask =
            viewModel.client.authenticatedApi.completeFirstShareTask(
                CompletePromotionTaskRequest(requestId),
                requestId
            )
}
