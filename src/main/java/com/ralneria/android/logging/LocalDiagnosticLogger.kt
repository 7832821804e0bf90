/*
 * Appends timestamped diagnostic lines to one text file in the shared Download collection through
 * MediaStore. The file name is fixed for each instance by its creation time and process id.
 * ensureLogUri finds or inserts that MediaStore row once and caches its Uri. After each write,
 * trimIfNeeded keeps the file bounded by rewriting it with only its tail. append is synchronized,
 * so the cached Uri and the formatter are used only under the instance lock. Write failures are
 * logged rather than propagated.
 */
package com.ralneria.android.logging

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 将诊断日志追加写入 Download 目录下的文件，超过上限时只保留末尾部分。
 */
internal class LocalDiagnosticLogger(
    context: Context,
) {
    private val resolver = context.contentResolver
    /**
     * SimpleDateFormat is not thread-safe, and it is used only inside the synchronized append.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val fileName =
        "$FILE_NAME_PREFIX-${System.currentTimeMillis()}-${android.os.Process.myPid()}.log"
    /**
     * Null until the first successful lookup or insert, then reused for every later write.
     */
    private var logUri: Uri? = null

    val location: String
        get() = "${Environment.DIRECTORY_DOWNLOADS}/$fileName"

    @Synchronized
    fun append(sessionId: Long?, category: String, message: String) {
        val timestamp = dateFormat.format(Date())
        // A null session id adds nothing, and 42 gives " session=42".
        val owner = sessionId?.let { " session=$it" }.orEmpty()
        val logLine = "$timestamp$owner [$category] $message\n"
        runCatching {
            val uri = ensureLogUri()
            (resolver.openOutputStream(uri, "wa")
                ?: throw IOException("无法打开 Download 日志文件")).use { output ->
                output.write(logLine.toByteArray(StandardCharsets.UTF_8))
            }
            // Trimming runs after every successful write, so the size is checked on each call.
            trimIfNeeded(uri)
        }.onFailure { error ->
            Log.e(TAG, "无法写入 Download 日志：$location", error)
        }
    }

    private fun ensureLogUri(): Uri {
        logUri?.let { return it }
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Downloads._ID)
        val selection =
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?"
        val selectionArgs = arrayOf(fileName, DOWNLOAD_PATH)
        // Querying first reuses an existing row with the same name and path instead of inserting a
        // second one.
        resolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID))
                return ContentUris.withAppendedId(collection, id).also { logUri = it }
            }
        }

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, DOWNLOAD_PATH)
        }
        val uri = resolver.insert(collection, values)
            ?: throw IOException("无法在 Download 目录创建日志文件")
        logUri = uri
        return uri
    }

    private fun trimIfNeeded(uri: Uri) {
        val size = resolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
            descriptor.length
        } ?: return
        // Example: at 2,097,153 bytes, skipBytes is 1,048,577, and the last 1,048,576 bytes are
        // kept.
        if (size <= MAX_FILE_BYTES) return
        // 只保留文件末尾 RETAINED_FILE_BYTES 字节
        val skipBytes = size - RETAINED_FILE_BYTES
        val retained = ByteArray(RETAINED_FILE_BYTES.toInt())
        (resolver.openInputStream(uri) ?: throw IOException("无法读取 Download 日志文件")).use { input ->
            var remaining = skipBytes
            while (remaining > 0) {
                // skip may return 0 before the end of the stream. Reading one byte tells real
                // progress apart from end of file.
                val skipped = input.skip(remaining)
                if (skipped > 0) {
                    remaining -= skipped
                } else if (input.read() < 0) {
                    throw IOException("Download 日志文件读取不完整")
                } else {
                    remaining -= 1
                }
            }

            var read = 0
            // read can return fewer bytes than requested, so the loop repeats until the buffer is
            // full.
            while (read < retained.size) {
                val count = input.read(retained, read, retained.size - read)
                if (count < 0) throw IOException("Download 日志文件读取不完整")
                read += count
            }
        }
        (resolver.openOutputStream(uri, "wt")
            ?: throw IOException("无法截断 Download 日志文件")).use { output -> output.write(retained) }
    }

    companion object {
        private const val TAG = "RalneRia"
        private const val DOWNLOAD_PATH = "Download/"
        private const val FILE_NAME_PREFIX = "ralneria-diagnostics"
        /**
         * Trimming starts above 2 MiB and leaves 1 MiB, so each trim is followed by about 1 MiB of
         * appends before the next one.
         */
        private const val MAX_FILE_BYTES = 2L * 1024 * 1024
        private const val RETAINED_FILE_BYTES = 1L * 1024 * 1024
    }
}
