package com.ralneria.android.discovery

import java.security.MessageDigest
import java.util.Locale

internal object TaobaoMtopSigner {
    const val APP_KEY = "YOUR_MTOP_APP_KEY"

    /**
     * Signs the string token&timestamp&APP_KEY&data, joined in that exact order with '&'. Changing
     * the order or separator changes every signature.
     */
    fun sign(
        token: String,
        timestamp: String,
        data: String,
    ): String =
        md5Lowercase(
            "$token&$timestamp&$APP_KEY&$data",
        )

    /**
     * Gives a lowercase hex MD5 of the UTF-8 bytes, two digits per byte. The 0xff mask stops
     * negative bytes from printing as sign-extended values, so the result is always 32 chars.
     */
    fun md5Lowercase(value: String): String =
        MessageDigest.getInstance("MD5")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(Locale.ROOT, byte.toInt() and 0xff) }
}
