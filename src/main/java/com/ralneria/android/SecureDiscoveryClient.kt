/*
 * Watches a discovery WebView for one session and classifies what it loads. Navigations and page
 * starts are checked against an https rule and platform checks. Resource loads are scanned for FLV
 * requests, and each approved one is handed with filtered headers to onFlvRequest. After each page
 * finishes, the page's outer HTML is read through JavaScript and passed to onPageHtml with built
 * request headers. Every callback gets sessionId first, and diagnostics go to onLog while failures
 * shown to the user go to onError.
 */
package com.ralneria.android

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.ralneria.android.discovery.DiagnosticLogFormatter
import com.ralneria.android.discovery.FlvRequestPolicy
import com.ralneria.android.discovery.LiveInputParser
import com.ralneria.android.discovery.LivePlatform

import java.net.URI

internal class SecureDiscoveryClient(
    private val sessionId: Long,
    private val platform: LivePlatform,
    private val onFlvRequest: (Long, String, Map<String, String>) -> Unit,
    private val onPageHtml: (Long, String, String, Map<String, String>) -> Unit,
    private val onLog: (Long, String) -> Unit,
    private val onError: (Long, String) -> Unit
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val allowedHost = url.isAllowedHttpsNavigation()
        // A URL is blocked only when all three checks reject it. An https URL on the default port
        // with no user info passes whatever its host, while an http URL survives only if
        // FlvRequestPolicy or LiveInputParser accepts it.
        val block = !allowedHost && !FlvRequestPolicy.isAllowedFlv(url, platform) && !LiveInputParser.isAllowedPageUrl(url)
        onLog(
            sessionId,
            "导航请求 method=${request.method} mainFrame=${request.isForMainFrame} anyHttpsHostAllowed=$allowedHost blocked=$block url=${DiagnosticLogFormatter.url(url)}"
        )
        // Returning true tells WebView to cancel this navigation.
        return block
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        onLog(
            sessionId,
            "资源请求 method=${request.method} mainFrame=${request.isForMainFrame} url=${DiagnosticLogFormatter.url(url)} headers=${DiagnosticLogFormatter.headers(request.requestHeaders)}"
        )
        // WebView calls this off the UI thread for every subresource, so only FLV URLs approved by
        // FlvRequestPolicy are reported.
        val result = FlvRequestPolicy.validateFlv(url, platform)
        if (result.allowed) {
            val safeHeaders = FlvRequestPolicy.filterHeaders(request.requestHeaders)
            onLog(
                sessionId,
                "发现 FLV 请求，原始请求头=${DiagnosticLogFormatter.headers(request.requestHeaders)}，播放器请求头=${DiagnosticLogFormatter.headers(safeHeaders)}"
            )
            // Hands the callback to the view's thread; if view is null, the request is not
            // reported.
            view?.post { onFlvRequest(sessionId, url, safeHeaders) }
        } else if (url.looksLikeFlv()) {
            onLog(sessionId, "FLV 请求校验拒绝：reason=${result.reason ?: "未知原因"} url=${DiagnosticLogFormatter.url(url)}")
        }
        // Returning null lets WebView fetch every resource itself; this method only observes.
        return null
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
        // The load is always cancelled on a certificate error; there is no path that proceeds.
        handler.cancel()
        onLog(sessionId, "TLS 错误 primary=${error?.primaryError} url=${DiagnosticLogFormatter.url(view?.url)}")
        onError(sessionId, "页面 TLS 证书校验失败")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
        onLog(
            sessionId,
            "资源错误 mainFrame=${request.isForMainFrame} code=${error.errorCode} description=${error.description} url=${DiagnosticLogFormatter.url(request.url.toString())}"
        )
        // Subresource failures are only logged; only a main-frame failure reaches onError.
        if (request.isForMainFrame) onError(sessionId, "页面加载失败：${error.description}")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onLog(sessionId, "页面开始加载 url=${DiagnosticLogFormatter.url(url)}")
        // Repeats the navigation rule for loads that did not pass through
        // shouldOverrideUrlLoading, but without the FlvRequestPolicy check.
        if (url != null && !url.isAllowedHttpsNavigation() && !LiveInputParser.isAllowedPageUrl(url)) {
            view?.stopLoading()
            onError(sessionId, "已阻止非受支持平台页面")
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        onLog(sessionId, "页面加载完成 url=${DiagnosticLogFormatter.url(url)}")
        if (view == null) {
            onLog(sessionId, "页面 HTML 读取跳过：WebView 为空")
            return
        }
        try {
            // The callback receives the script result as its raw string value, which is passed
            // through decodeJavascriptString before use.
            view.evaluateJavascript(CAPTURE_HTML_SCRIPT) { value ->
                val html = decodeJavascriptString(value)
                if (html.isNullOrBlank()) {
                    onLog(sessionId, "页面 HTML 读取完成但内容为空")
                } else {
                    onLog(sessionId, "页面 HTML 读取完成：bytes=${html.toByteArray(Charsets.UTF_8).size}")
                    // Uses the view's current URL first and falls back to the finished URL, then
                    // to an empty string.
                    val pageUrl = view.url ?: url.orEmpty()
                    onPageHtml(sessionId, pageUrl, html, pageHeaders(view, pageUrl))
                }
            }
        } catch (error: RuntimeException) {
            onLog(sessionId, "页面 HTML 读取失败：${error.message ?: error.javaClass.simpleName}")
        }
    }

    private fun pageHeaders(view: WebView, url: String?): Map<String, String> {
        val uri = url?.let { Uri.parse(it) }
        val origin = uri?.scheme?.takeIf { it.equals("http", true) || it.equals("https", true) }?.let { scheme ->
            uri.host?.let { "$scheme://$it" }
        }
        return FlvRequestPolicy.filterHeaders(buildMap {
            put("accept", "*/*")
            put("referer", url.orEmpty())
            put("user-agent", view.settings.userAgentString)
            if (!origin.isNullOrBlank()) put("origin", origin)
        })
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        onLog(
            sessionId,
            "HTTP 错误 mainFrame=${request.isForMainFrame} status=${errorResponse.statusCode} reason=${errorResponse.reasonPhrase} url=${DiagnosticLogFormatter.url(request.url.toString())}"
        )
    }

    private fun String.looksLikeFlv(): Boolean = Uri.parse(this).path.orEmpty().contains(".flv", ignoreCase = true)

    // Only plain https URLs with a host, no user info and the default port count as navigable.
    private fun String.isAllowedHttpsNavigation(): Boolean =
        runCatching {
            val uri = URI(this)
            uri.scheme.equals("https", ignoreCase = true) &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443)
        }.getOrDefault(false)

    private companion object {
        // Yields an empty string when there is no document element, which onPageFinished logs as
        // empty content.
        const val CAPTURE_HTML_SCRIPT = "(function(){return document.documentElement ? document.documentElement.outerHTML : '';})()"
    }
}
