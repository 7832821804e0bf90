package com.ralneria.android.discovery

import java.net.URI

object SensitiveUrlRedactor {
    private const val REDACTED = "REDACTED"

    /**
     * Any parse failure, non-HTTP(S) scheme or missing host yields the plain REDACTED marker.
     */
    fun redact(url: String): String =
        runCatching {
            val uri = URI(url)
            require(
                (uri.scheme.equals("https", ignoreCase = true) || uri.scheme.equals("http", ignoreCase = true)) &&
                    !uri.host.isNullOrBlank()
            )
            // Keeps parameter names but hides values, e.g. "a=1&b" becomes "a=REDACTED&b".
            val query = uri.rawQuery?.split('&')
                ?.joinToString("&") { part -> if ('=' in part) "${part.substringBefore('=')}=REDACTED" else part.substringBefore('=') }
            // IPv6 hosts need their brackets so the port separator stays unambiguous; URI's host
            // already has them, so they are added only where missing.
            val host = if (uri.host.contains(':') && !uri.host.startsWith('[')) "[${uri.host}]" else uri.host
            buildString {
                append(uri.scheme.lowercase())
                append("://")
                append(host)
                if (uri.port >= 0) append(":${uri.port}")
                append(uri.rawPath.orEmpty())
                if (query != null) append("?$query")
            }
        }.getOrDefault(REDACTED)
}
