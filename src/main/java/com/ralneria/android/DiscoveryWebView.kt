/*
 * Loads a page in a nearly invisible WebView for each discovery session and hands the page's
 * events to a SecureDiscoveryClient, which reports back through the session's callbacks. The
 * factory creates the WebView and stores it in a remembered holder, and onDispose destroys that
 * same instance when the session key changes or the composable leaves composition.
 */
package com.ralneria.android

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ralneria.android.discovery.DiagnosticLogFormatter
import com.ralneria.android.discovery.LiveInputParser
import com.ralneria.android.discovery.LivePlatform
import org.json.JSONException
import org.json.JSONTokener

/**
 * platform defaults to the value LiveInputParser derives from pageUrl and is passed only to the
 * client; every callback receives sessionId as its first argument.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun DiscoveryWebView(
    sessionId: Long,
    pageUrl: String,
    platform: LivePlatform = LiveInputParser.platformForUrl(pageUrl),
    onFlvRequest: (Long, String, Map<String, String>) -> Unit,
    onPageHtml: (Long, String, String, Map<String, String>) -> Unit,
    onLog: (Long, String) -> Unit,
    onError: (Long, String) -> Unit,
) {
    // Keyed on sessionId, so a new session disposes the old WebView and loads its page in a new
    // one with its own holder.
    key(sessionId) {
        // The holder links the factory, which fills it, to onDispose, which empties it; because it
        // is remembered inside key, each session gets a fresh one.
        val holder = remember { WebViewHolder() }

        DisposableEffect(sessionId) {
            onDispose {
                // The page is stopped and blanked before destroy so nothing keeps loading;
                // clearing the holder afterwards stops a later dispose from touching a destroyed
                // view.
                holder.webView?.let { webView ->
                    webView.stopLoading()
                    webView.loadUrl("about:blank")
                    webView.clearHistory()
                    webView.removeAllViews()
                    webView.destroy()
                }
                holder.webView = null
            }
        }

        // The page only has to load, so the host view is kept tiny and nearly transparent.
        AndroidView(
            modifier = Modifier.size(1.dp).alpha(0.01f),
            factory = { context ->
                WebView.setWebContentsDebuggingEnabled(false)
                WebView(context).also { webView ->
                    holder.webView = webView
                    onLog(sessionId, "WebView 创建，目标页面=${DiagnosticLogFormatter.url(pageUrl)}")
                    webView.layoutParams = ViewGroup.LayoutParams(1, 1)
                    webView.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        allowFileAccess = false
                        allowContentAccess = false
                        // With this setting, an HTTPS page may still load plain HTTP resources.
                        mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                        safeBrowsingEnabled = true
                        javaScriptCanOpenWindowsAutomatically = false
                        setSupportMultipleWindows(false)
                        mediaPlaybackRequiresUserGesture = true
                        saveFormData = false
                        @Suppress("DEPRECATION")
                        setGeolocationEnabled(false)
                    }
                    // This refuses third-party cookies only for this WebView; the CookieManager
                    // itself is shared.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
                    webView.webViewClient = SecureDiscoveryClient(
                        sessionId = sessionId,
                        platform = platform,
                        onFlvRequest = onFlvRequest,
                        onPageHtml = onPageHtml,
                        onLog = onLog,
                        onError = onError,
                    )
                    onLog(sessionId, "WebView 设置完成，开始加载页面")
                    // Loading starts only after the client is attached, so the first navigation
                    // already goes through it.
                    webView.loadUrl(pageUrl)
                }
            },
        )
    }
}

/**
 * Decodes a JSON-encoded value, so the quoted text "ab" yields ab; null, blank text, the literal
 * null, non-string JSON such as 42, and malformed JSON all give null.
 */
internal fun decodeJavascriptString(encoded: String?): String? {
    if (encoded.isNullOrBlank() || encoded == "null") return null
    return try {
        JSONTokener(encoded).nextValue() as? String
    } catch (e: JSONException) {
        null
    }
}
