package com.ralneria.android.discovery

/**
 * Formats addresses and headers for the diagnostic log with their secrets removed: query values
 * are hidden by SensitiveUrlRedactor, and cookies and credentials are not written at all.
 */
object DiagnosticLogFormatter {
    private val secretHeaders = setOf("cookie", "authorization")

    fun url(value: String?): String = value?.let(SensitiveUrlRedactor::redact) ?: "none"

    fun headers(headers: Map<String, String>): String =
        headers.entries.joinToString(prefix = "{", postfix = "}") { (name, value) ->
            val shown = when {
                // Names compare in lower case, so "Cookie" and "AUTHORIZATION" are hidden too.
                name.lowercase() in secretHeaders -> "REDACTED"
                // Values that look like addresses, such as a referer, go through the redactor so
                // query values stay out of the log.
                value.startsWith("http", ignoreCase = true) -> url(value)
                else -> value
            }
            "$name=$shown"
        }
}
