/*
 * Pairs an id with a base URL and derives the host on demand.
 */
package com.ralneria.android.promotion

import okhttp3.HttpUrl.Companion.toHttpUrl

data class LicenseEndpoint(val id: String, val baseUrl: String) {
    /**
     * Re-parsed on every access; toHttpUrl throws IllegalArgumentException when baseUrl is
     * malformed.
     */
    val host: String get() = baseUrl.toHttpUrl().host
}
