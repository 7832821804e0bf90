/*
 * Loads promotion messages by passing a label and fetchPromotionMessages to optional.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadPromotionMessages() = optional("推广消息") { fetchPromotionMessages() }
