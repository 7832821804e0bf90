/*
 * Lists the FLV acquisition strategies, each with its display label.
 */
package com.ralneria.android

/** FLV 采集策略 */
enum class FlvAcquisitionMode(val label: String) {
    AUTO("自动"),
    HTTP_ONLY("HTTP 快速探测优先"),
    WEBVIEW_ONLY("WebView 优先"),
}
