/*
 * Mutable holder for a WebView, a ready flag and the latest SvgMeterValues, starting from zero
 * levels.
 */
package com.ralneria.android

import android.webkit.WebView

internal class SvgMeterHolder {
    var webView: WebView? = null
    var ready = false
    var values = SvgMeterValues(0f, 0f, 0f, 0f, "#6750A4")
}
