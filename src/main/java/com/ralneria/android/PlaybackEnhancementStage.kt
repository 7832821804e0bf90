/*
 * Each stage carries a progress fraction; only ACTIVE reaches 1 and counts as active.
 */
package com.ralneria.android

internal enum class PlaybackEnhancementStage(val progress: Float, val isActive: Boolean) {
    WAITING(0.14f, false),
    STARTING(0.58f, false),
    ACTIVE(1f, true),
}
