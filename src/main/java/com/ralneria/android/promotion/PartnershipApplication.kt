/*
 * Holds one partnership application as serializable data, where every property has a default so
 * that missing keys still decode.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * reviewNote alone is nullable and stays null unless supplied; the other fields default to empty
 * strings.
 */
@Serializable
data class PartnershipApplication(
    val id: String = "",
    val status: String = "",
    val resourceType: String = "",
    val contactName: String = "",
    val contactInformationMasked: String = "",
    val submittedAt: String = "",
    val reviewNote: String? = null
)
