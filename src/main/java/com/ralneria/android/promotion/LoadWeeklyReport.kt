/*
 * Loads the weekly report by passing fetchWeeklyReport, with a fixed label, to optional.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadWeeklyReport(): PromotionViewModel.OptionalResult<PromotionWeeklyReport> {
    return optional("推广周报") { fetchWeeklyReport() }
}
