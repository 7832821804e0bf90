/*
 * Serializable name-and-URL payload; id, platform and remark default to null when absent.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class CommonAddressRequest(
    val id: String? = null,
    val name: String,
    val url: String,
    val platform: String? = null,
    val remark: String? = null,
)
