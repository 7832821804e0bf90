/*
 * Loads promotion tasks by passing fetchTasks, with a fixed label, to optional.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadTasks(): PromotionViewModel.OptionalResult<PromotionTasksOverview> {
    return optional("推广任务") { fetchTasks() }
}
