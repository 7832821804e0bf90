/*
 * Pairs a starting URL with its final URL and the number of redirects followed.
 */
package com.ralneria.android.discovery

data class ResolvedDouyinUrl(
    val originalUrl: String,
    val finalUrl: String,
    val redirectCount: Int
)
