/*
 * Draws a left/right level meter by loading a fixed HTML page with an inline SVG into a WebView
 * and driving it with JavaScript. Each recomposition clamps the four levels to 0..1, turns the
 * color into a hex string and stores both in a remembered holder. When the page finishes loading,
 * the holder is marked ready and its latest values are pushed; after that, updates push them
 * directly. On disposal the WebView is destroyed and the holder reset.
 */
package com.ralneria.android

import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AudioMeterSvg(
    leftPeak: Float,
    rightPeak: Float,
    leftRms: Float,
    rightRms: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The holder outlives recompositions, so factory, update, onPageFinished and onDispose all
    // share one WebView reference, ready flag and latest values.
    val holder = remember { SvgMeterHolder() }
    val values = SvgMeterValues(
        leftPeak = leftPeak.coerceIn(0f, 1f),
        rightPeak = rightPeak.coerceIn(0f, 1f),
        leftRms = leftRms.coerceIn(0f, 1f),
        rightRms = rightRms.coerceIn(0f, 1f),
        color = color.toSvgHex(),
    )
    // The holder is written on every recomposition, so onPageFinished can send values that arrived
    // before the page loaded.
    holder.values = values

    DisposableEffect(holder) {
        onDispose {
            holder.webView?.apply {
                stopLoading()
                loadUrl("about:blank")
                destroy()
            }
            // With the reference cleared and ready set to false, later update or page callbacks do
            // nothing to the destroyed WebView.
            holder.webView = null
            holder.ready = false
        }
    }

    AndroidView(
        modifier = modifier
            .fillMaxWidth()
            .height(96.dp),
        factory = { context ->
            WebView(context).apply {
                holder.webView = this
                setBackgroundColor(AndroidColor.TRANSPARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.javaScriptCanOpenWindowsAutomatically = false
                webViewClient = object : WebViewClient() {
                    // This runs only once setMeter exists in the page, and it sends the holder's
                    // newest values rather than those captured at factory time.
                    override fun onPageFinished(view: WebView, url: String) {
                        holder.ready = true
                        holder.webView?.evaluateJavascript(holder.values.toScript(), null)
                    }
                }
                loadDataWithBaseURL(null, SVG_METER_DOCUMENT, "text/html", "UTF-8", null)
            }
        },
        update = { webView ->
            if (holder.ready) {
                webView.evaluateJavascript(values.toScript(), null)
            }
        },
    )
}

/**
 * Calls setMeter for each channel, then sets the CSS variable used by fills, strokes and labels;
 * for example, left peak 0.5 with RMS 0.25 gives setMeter("left", 0.5, 0.25).
 */
private fun SvgMeterValues.toScript(): String =
    """
        setMeter("left", ${leftPeak.toJsNumber()}, ${leftRms.toJsNumber()});
        setMeter("right", ${rightPeak.toJsNumber()}, ${rightRms.toJsNumber()});
        document.documentElement.style.setProperty("--meter-color", "$color");
    """.trimIndent()

/**
 * NaN gets through coerceIn unchanged, so here any non-finite value becomes 0.
 */
private fun Float.toJsNumber(): String = toString().takeIf { it != "NaN" && it != "Infinity" && it != "-Infinity" } ?: "0"

/**
 * Only RGB is kept and alpha is masked off, so opaque red 0xFFFF0000 gives #FF0000.
 */
private fun Color.toSvgHex(): String =
    String.format(Locale.US, "#%06X", toArgb() and 0xFFFFFF)

/**
 * The track spans y 12 to 80, which is 68 units. The RMS bar grows upward from 80, and the peak
 * line sits at 80 − 68·peak, so a peak of 0.5 lands at y 46.
 */
private const val SVG_METER_DOCUMENT = """
<!doctype html>
<html>
<head>
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<style>
html, body { margin: 0; padding: 0; background: transparent; overflow: hidden; }
svg { display: block; width: 100%; height: 96px; }
.track { fill: #8a8a8a33; }
.rms { fill: var(--meter-color); opacity: .62; transition: y 120ms linear, height 120ms linear; }
.peak { stroke: var(--meter-color); stroke-width: 3; stroke-linecap: round; transition: y1 120ms linear, y2 120ms linear; }
.label { fill: var(--meter-color); font: 700 12px sans-serif; }
</style>
</head>
<body>
<svg viewBox="0 0 360 96" role="img" aria-label="左右声道真实 Peak RMS 电平">
  <rect class="track" x="60" y="12" width="100" height="68" rx="8"/>
  <rect id="leftRms" class="rms" x="60" y="80" width="100" height="0" rx="8"/>
  <line id="leftPeak" class="peak" x1="60" y1="80" x2="160" y2="80"/>
  <text class="label" x="108" y="94">L</text>
  <rect class="track" x="200" y="12" width="100" height="68" rx="8"/>
  <rect id="rightRms" class="rms" x="200" y="80" width="100" height="0" rx="8"/>
  <line id="rightPeak" class="peak" x1="200" y1="80" x2="300" y2="80"/>
  <text class="label" x="248" y="94">R</text>
</svg>
<script>
function setMeter(id, peak, rms) {
  peak = Math.max(0, Math.min(1, peak));
  rms = Math.max(0, Math.min(1, rms));
  var bottom = 80;
  var height = 68 * rms;
  var peakY = bottom - (68 * peak);
  document.getElementById(id + "Rms").setAttribute("y", bottom - height);
  document.getElementById(id + "Rms").setAttribute("height", height);
  document.getElementById(id + "Peak").setAttribute("y1", peakY);
  document.getElementById(id + "Peak").setAttribute("y2", peakY);
}
</script>
</body>
</html>
"""
