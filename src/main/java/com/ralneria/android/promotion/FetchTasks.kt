/*
 * Fetches the promotion tasks overview directly from the authenticated API.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.fetchTasks(): PromotionTasksOverview {
    return client.authenticatedApi.tasks()
}
