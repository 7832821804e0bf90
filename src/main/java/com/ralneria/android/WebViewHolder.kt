/*
 * Mutable slot for an optional WebView reference, null until assigned.
 */
package com.ralneria.android

import android.webkit.WebView

internal class WebViewHolder {
    var webView: WebView? = null
}
