package com.ralneria.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads and decodes the payment order image at [url]; returns null on I/O failure. */
internal suspend fun loadPaymentOrderBitmap(url: String): Bitmap? =
    withContext(Dispatchers.IO) {
        // Only IOException is caught; a malformed URL still throws.
        try {
            // Closes the stream even when decoding fails; undecodable data yields null from
            // decodeStream.
            URL(url).openStream().use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (e: IOException) {
            null
        }
    }
