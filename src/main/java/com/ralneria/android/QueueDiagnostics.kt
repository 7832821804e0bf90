package com.ralneria.android

/**
 * Byte counters for a queue. For example, 1500 queued bytes against a 1000-byte capacity are
 * clamped to a 100 percent fill.
 */
data class QueueDiagnostics(
    val queuedBytes: Long = 0,
    val capacityBytes: Long = 0,
    val droppedBytes: Long = 0,
    val underruns: Long = 0,
) {
    // Share of the capacity currently queued, 0..100; 0 when no capacity is known.
    val fillPercent: Int
        get() = if (capacityBytes <= 0) 0 else {
            ((queuedBytes.coerceIn(0, capacityBytes) * 100) / capacityBytes).toInt()
        }
}
