/*
 * Platforms a live URL can belong to; UNKNOWN means none matched.
 */
package com.ralneria.android.discovery

enum class LivePlatform {
    DOUYIN,
    KUAISHOU,
    XIAOHONGSHU,
    TAOBAO,
    UNKNOWN,
}
