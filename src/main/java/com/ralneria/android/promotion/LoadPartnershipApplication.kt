/*
 * Loads the partnership application by passing a label and fetchPartnershipApplication to
 * optional.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadPartnershipApplication() = optional("合作伙伴申请") { fetchPartnershipApplication() }
