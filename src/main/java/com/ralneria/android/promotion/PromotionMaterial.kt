package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Ready-made text, with an optional link, that the user can copy or share.
 */
@Serializable
data class PromotionMaterial(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val url: String? = null,
)
