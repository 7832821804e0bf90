/*
 * Fetches promotion materials as a paged result straight from the authenticated API.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.fetchPromotionMaterials(): PagedResult<PromotionMaterial> {
    return client.authenticatedApi.materials()
}
