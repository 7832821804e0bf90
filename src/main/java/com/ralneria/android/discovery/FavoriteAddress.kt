/*
 * Serializable saved address: title, URL and save time required; id, platform and remark optional.
 */
package com.ralneria.android.discovery

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteAddress(
    val id: String? = null,
    val title: String,
    val url: String,
    val savedAt: Long,
    val platform: String? = null,
    val remark: String? = null
)
