/*
 * Wraps one native player instance that is reached through a Long handle, where 0 marks the
 * instance as closed. Every control and query method is synchronized and reads the handle first.
 * `start` fails once the player is closed, while the other calls quietly do nothing or return an
 * Empty snapshot. The native side receives this object at creation, and its `onNative*` methods
 * pass each event unchanged to the supplied Callback. `close` stops and then releases the
 * instance, and it can safely be called again.
 */
package com.ralneria.android.playback

import kotlin.ranges.coerceIn

class NativePlayer(private val callback: Callback) : AutoCloseable {
    /**
     * Created during construction with this object passed in, so the native side holds a reference
     * to the `onNative*` methods before any other call is made.
     */
    private var handle: Long = nativeCreate(this)

    interface Callback {
        fun onNativeState(sessionId: Long, state: String, detail: String?)
        fun onNativeLog(sessionId: Long, level: String, message: String)
        fun onNativeError(sessionId: Long, code: String, message: String)
    }

    @Synchronized
    fun start(url: String, headers: Map<String, String>, sessionId: Long, playbackMode: Int, outputChannels: Int) {
        val currentHandle = handle
        // Throws IllegalStateException after close, unlike the setters below, which skip the call.
        check(currentHandle != 0L) { "Native player is closed" }
        nativeStart(
            currentHandle,
            url,
            headers.keys.toTypedArray(),
            headers.values.toTypedArray(),
            sessionId,
            playbackMode,
            outputChannels,
        )
    }

    @Synchronized
    fun stop() {
        val currentHandle = handle
        if (currentHandle != 0L) nativeStop(currentHandle)
    }

    @Synchronized
    fun setPlaybackMode(playbackMode: Int) {
        val currentHandle = handle
        if (currentHandle != 0L) nativeSetPlaybackMode(currentHandle, playbackMode)
    }

    @Synchronized
    fun setAudioChannelMode(outputChannels: Int) {
        val currentHandle = handle
        if (currentHandle != 0L) nativeSetAudioChannelMode(currentHandle, outputChannels)
    }

    @Synchronized
    fun setVolume(percent: Int) {
        val currentHandle = handle
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
        if (currentHandle != 0L) nativeSetVolume(currentHandle, percent.coerceIn(0, 100))
    }

    @Synchronized
    fun setMuted(muted: Boolean) {
        val currentHandle = handle
        if (currentHandle != 0L) nativeSetMuted(currentHandle, muted)
    }

    @Synchronized
    fun getDiagnostics(): NativeDiagnostics {
        val currentHandle = handle
        if (currentHandle == 0L) return NativeDiagnostics.Empty
        val values = nativeGetDiagnostics(currentHandle)
        // A short array yields Empty instead of an index error, and any values past the sixth are
        // ignored.
        if (values.size < DIAGNOSTICS_VALUE_COUNT) return NativeDiagnostics.Empty
        return NativeDiagnostics(
            queuedBytes = values[0],
            capacityBytes = values[1],
            droppedBytes = values[2],
            underruns = values[3],
            callbacks = values[4],
            renderedBytes = values[5],
        )
    }

    @Synchronized
    fun getMeter(): NativeMeter {
        val currentHandle = handle
        if (currentHandle == 0L) return NativeMeter.Empty
        val values = nativeGetMeter(currentHandle)
        // Fewer than four floats are treated as no reading.
        if (values.size < METER_VALUE_COUNT) return NativeMeter.Empty
        return NativeMeter(
            leftPeak = values[0].coerceIn(0f, 1f),
            rightPeak = values[1].coerceIn(0f, 1f),
            leftRms = values[2].coerceIn(0f, 1f),
            rightRms = values[3].coerceIn(0f, 1f),
        )
    }

    @Synchronized
    override fun close() {
        val currentHandle = handle
        if (currentHandle != 0L) {
            // Playback is stopped before the native instance is released.
            nativeStop(currentHandle)
            nativeRelease(currentHandle)
            // Zeroing the handle turns later calls into no-ops and makes a second close do
            // nothing.
            handle = 0L
        }
    }

    private external fun nativeCreate(callback: Any): Long
    private external fun nativeStart(handle: Long, url: String, headerNames: Array<String>, headerValues: Array<String>, sessionId: Long, playbackMode: Int, outputChannels: Int)
    private external fun nativeStop(handle: Long)
    private external fun nativeSetPlaybackMode(handle: Long, playbackMode: Int)
    private external fun nativeSetAudioChannelMode(handle: Long, outputChannels: Int)
    private external fun nativeSetVolume(handle: Long, volumePercent: Int)
    private external fun nativeSetMuted(handle: Long, muted: Boolean)
    private external fun nativeGetDiagnostics(handle: Long): LongArray
    private external fun nativeGetMeter(handle: Long): FloatArray
    private external fun nativeRelease(handle: Long)

    /**
     * Not synchronized, so it can run while one of the synchronized calls is in progress.
     */
    fun onNativeState(sessionId: Long, state: String, detail: String?) {
        callback.onNativeState(sessionId, state, detail)
    }

    fun onNativeLog(sessionId: Long, level: String, message: String) {
        callback.onNativeLog(sessionId, level, message)
    }

    fun onNativeError(sessionId: Long, code: String, message: String) {
        callback.onNativeError(sessionId, code, message)
    }

    companion object {
        private const val DIAGNOSTICS_VALUE_COUNT = 6
        private const val METER_VALUE_COUNT = 4

        /**
         * Runs during class initialization, before the first `nativeCreate` call can happen.
         */
        init {
            System.loadLibrary("ralneria_native")
        }
    }
}
