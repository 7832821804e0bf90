/*
 * Playback modes with a label and optional hint; TRADITIONAL has no hint, so readers must handle
 * null.
 */
package com.ralneria.android

enum class PlaybackMode(val label: String, val hint: String?) {
    TRADITIONAL("传统", null),
    EXPERIMENTAL("实验", "自动播放倍速，性能优先"),
}
