/*
 * Opens the URL's stream and decodes it into a Bitmap. It returns null on an IOException, or when
 * BitmapFactory cannot decode the data.
 */
package com.ralneria.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.IOException
import java.net.URL

import kotlin.io.use

internal suspend fun loadRechargeBitmap(url: String): Bitmap? = try {
    URL(url).openStream().use { stream -> BitmapFactory.decodeStream(stream) }
} catch (_: IOException) {
    null
}
