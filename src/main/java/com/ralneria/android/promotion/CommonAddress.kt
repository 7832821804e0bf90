package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * A favourite address kept on the server; id is the server's key for it.
 */
@Serializable
data class CommonAddress(
    val id: String = "",
    val name: String = "",
    val url: String = "",
    val platform: String? = null,
    val remark: String? = null,
)
