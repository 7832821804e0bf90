/*
 * Loads promotion materials by passing a label and fetchPromotionMaterials to optional.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadPromotionMaterials() = optional("推广素材") { fetchPromotionMaterials() }
