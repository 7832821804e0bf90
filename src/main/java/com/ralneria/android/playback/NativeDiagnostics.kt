/*
 * Immutable snapshot of native audio buffer counters, with Empty holding all zeros.
 */
package com.ralneria.android.playback

data class NativeDiagnostics(
    val queuedBytes: Long,
    val capacityBytes: Long,
    val droppedBytes: Long,
    val underruns: Long,
    val callbacks: Long,
    val renderedBytes: Long,
) {
    companion object {
        val Empty = NativeDiagnostics(0, 0, 0, 0, 0, 0)
    }
}
