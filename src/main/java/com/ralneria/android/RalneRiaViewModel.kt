/*
 * Runs one live-audio session at a time, from a typed link to native playback. start parses the
 * input and picks one discovery path: direct FLV, page discovery over HTTP and/or WebView, Taobao,
 * or Douyin short-link resolution. The chosen path fills candidates, then one candidate is
 * selected and handed to a NativePlayer that is created once and reused, and NativePlayer.Callback
 * events come back through this class. Each start takes a fresh id from nextSessionId. Callbacks
 * are checked against activeSessionId, and often also against the Discovering state's own id, so
 * work from a replaced session is dropped. IO work runs on Dispatchers.IO and posts its results
 * back through scope, and cancelDiscovery or stopInternal tear down the pending timers, windows
 * and reconnects.
 */
package com.ralneria.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ralneria.android.account.AppSettingsRepository
import com.ralneria.android.discovery.CandidateTrust
import com.ralneria.android.discovery.DiagnosticLogFormatter
import com.ralneria.android.discovery.DouyinFlvExtractor
import com.ralneria.android.discovery.DouyinShortLinkResolver
import com.ralneria.android.discovery.FlvCandidate
import com.ralneria.android.discovery.FlvRequestPolicy
import com.ralneria.android.discovery.LiveInput
import com.ralneria.android.discovery.LiveInputParser
import com.ralneria.android.discovery.LivePlatform
import com.ralneria.android.discovery.PlatformDiscoveryCoordinator
import com.ralneria.android.discovery.TaobaoLiveClient
import com.ralneria.android.logging.LocalDiagnosticLogger
import com.ralneria.android.playback.NativeDiagnostics
import com.ralneria.android.playback.NativePlayer
import com.ralneria.android.playback.PlaybackNotificationService
import com.ralneria.android.playback.PlaybackOverlayService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RalneRiaViewModel(application: Application) : AndroidViewModel(application), NativePlayer.Callback {
    /**
     * SupervisorJob keeps one failing child, such as a discovery coroutine, from cancelling the
     * others. Main.immediate runs a launch at once when the caller is already on the main thread
     * instead of posting it. onCleared cancels this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Detailed log writes go through this single-slot view of IO, so appends run one at a time and
     * never in parallel.
     */
    private val detailedLogDispatcher = Dispatchers.IO.limitedParallelism(1)
    private val settingsRepository = AppSettingsRepository(application.applicationContext)
    /**
     * While this is null, appendDetailedLog returns at once and writes nothing.
     */
    private val localLogger: LocalDiagnosticLogger? = null
    private val _state = MutableStateFlow<RalneRiaState>(RalneRiaState.Idle)
    val state: StateFlow<RalneRiaState> = _state.asStateFlow()
    /**
     * These internal mutable handles, like the two below, let other code in the module write the
     * flows directly, past the read-only public views.
     */
    internal val mutableState: MutableStateFlow<RalneRiaState> get() = _state
    private val _lastInput = MutableStateFlow("")
    val lastInput: StateFlow<String> = _lastInput.asStateFlow()
    internal val mutableLastInput: MutableStateFlow<String> get() = _lastInput
    private val _resolvedPageTitle = MutableStateFlow<String?>(null)
    val resolvedPageTitle: StateFlow<String?> = _resolvedPageTitle.asStateFlow()
    internal val mutableResolvedPageTitle: MutableStateFlow<String?> get() = _resolvedPageTitle
    private val _volume = MutableStateFlow(1f)
    val volume: StateFlow<Float> = _volume.asStateFlow()
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted.asStateFlow()
    private val _playbackMode = MutableStateFlow(PlaybackMode.TRADITIONAL)
    val playbackMode: StateFlow<PlaybackMode> = _playbackMode.asStateFlow()
    private val _audioChannelMode = MutableStateFlow(AudioChannelMode.MONO)
    val audioChannelMode: StateFlow<AudioChannelMode> = _audioChannelMode.asStateFlow()
    /** 当前 FLV 获取方式（默认全自动）。 */
    private val _acquisitionMode = MutableStateFlow(FlvAcquisitionMode.AUTO)
    val acquisitionMode: StateFlow<FlvAcquisitionMode> = _acquisitionMode.asStateFlow()
    /** 是否启用 WebView 采集（WebView 优先模式立即启用，AUTO 模式在 HTTP 失败后启用）。 */
    private val _webViewFallbackEnabled = MutableStateFlow(false)
    val webViewFallbackEnabled: StateFlow<Boolean> = _webViewFallbackEnabled.asStateFlow()
    private val _queueDiagnostics = MutableStateFlow(QueueDiagnostics())
    val queueDiagnostics: StateFlow<QueueDiagnostics> = _queueDiagnostics.asStateFlow()
    private val _audioMeter = MutableStateFlow(AudioMeter.Empty)
    val audioMeter: StateFlow<AudioMeter> = _audioMeter.asStateFlow()
    /**
     * start resets this to a single placeholder line, and appendBackpressureLog is the only method
     * here that adds to it, capped at MAX_LOG_LINES.
     */
    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs.asStateFlow()
    private var nativePlayer: NativePlayer? = null
    /**
     * Holds the candidates for the current discovery, unique by canonical url. cancelDiscovery
     * empties it, which is why the openers copy it before they cancel.
     */
    internal val candidates = mutableListOf<FlvCandidate>()
    /**
     * Holds the candidates left over after a pick, consumed front-first by tryOpenNextCandidate.
     * Only start and openDirectCandidate clear it, not cancelDiscovery, so it outlives the
     * discovery that filled it.
     */
    private val fallbackCandidates = mutableListOf<FlvCandidate>()
    /**
     * Holds the URLs of generated fallback candidates that have already been probed; a URL in this
     * set is opened without a second probe. cancelDiscovery clears it.
     */
    internal val probedCandidates = mutableSetOf<String>()
    private var selectionJob: Job? = null
    private var discoveryTimeoutJob: Job? = null
    private var httpDiscoveryJob: Job? = null
    private val taobaoClient = TaobaoLiveClient()
    private var shortLinkResolutionJob: Job? = null
    private var reconnectJob: Job? = null
    internal var diagnosticsJob: Job? = null
    private var stopCompletionJob: Job? = null
    private var nextSessionId = 0L
    internal var activeSessionId = 0L
    /**
     * Both scheduleReconnect and scheduleInputOpenReconnect count in this one field, each against
     * its own limit.
     */
    private var reconnectAttempt = 0
    internal var automaticReconnect = false
    /**
     * Decides whether a finished stop settles in Paused or in Idle.
     */
    internal var pauseRequested = false
    private var lastDiagnosticsLogAt = 0L
    private var lastLoggedDroppedBytes = 0L
    /**
     * Mode code for the native player: 1 for EXPERIMENTAL, 0 otherwise. It is read at every
     * player.start and when the mode is switched during playback.
     */
    private val nativePlaybackMode: Int
        get() = if (_playbackMode.value == PlaybackMode.EXPERIMENTAL) 1 else 0
    /**
     * Channel count for native output. It is 0 in TRADITIONAL whatever _audioChannelMode holds, so
     * a channel choice only takes effect in EXPERIMENTAL.
     */
    private val nativeOutputChannels: Int
        get() = if (_playbackMode.value == PlaybackMode.EXPERIMENTAL) {
            _audioChannelMode.value.outputChannels
        } else {
            0
        }
    val localLogPath: String? = null

    fun start(input: String, titleOverride: String? = null) {
        // A user start resets the reconnect budget, but a reconnect-driven start keeps it. For
        // example, the third stall reconnect arrives with reconnectAttempt 3 and keeps that count.
        if (!automaticReconnect) reconnectAttempt = 0
        automaticReconnect = false
        reconnectJob?.cancel()
        reconnectJob = null
        pauseRequested = false
        _logs.value = listOf("正在解开乱麻...")
        resetQueueDiagnostics()
        resetAudioMeter()
        appendLog("开始新会话，输入长度=${input.length}")
        val parsed = LiveInputParser.parse(input)
        // Unsupported input ends here in Error, before a new id is taken and before anything is
        // torn down, so lastInput keeps its earlier value.
        if (parsed is LiveInput.Unsupported) {
            appendLog("错误：${parsed.reason}")
            _state.value = RalneRiaState.Error("INVALID_INPUT", parsed.reason)
            return
        }
        _lastInput.value = input
        // A non-blank override wins after trimming, so " Room " becomes "Room". Otherwise the
        // parser's title hint is used for Douyin page, short-link, Kuaishou or Xiaohongshu input,
        // and direct FLV or Taobao input leaves the title null. resume and reconnects pass the
        // current title back in, so it survives them.
        _resolvedPageTitle.value = titleOverride?.trim()?.takeIf(String::isNotBlank)
            ?: (parsed as? LiveInput.DouyinPage)?.titleHint
            ?: (parsed as? LiveInput.DouyinShortLink)?.titleHint
            ?: (parsed as? LiveInput.KuaishouPage)?.titleHint
            ?: (parsed as? LiveInput.XiaohongshuPage)?.titleHint
        // The new id is claimed before the old jobs are cancelled, so a callback that slips in
        // from the old session already fails its session check.
        val sessionId = ++nextSessionId
        activeSessionId = sessionId
        val inputUrl = when (parsed) {
            is LiveInput.DirectFlv -> parsed.url
            is LiveInput.DouyinPage -> parsed.url
            is LiveInput.DouyinShortLink -> parsed.url
            is LiveInput.KuaishouPage -> parsed.url
            is LiveInput.XiaohongshuPage -> parsed.url
            is LiveInput.TaobaoRoom -> parsed.url
            is LiveInput.Unsupported -> ""
        }
        appendLog("会话已创建，输入=${DiagnosticLogFormatter.url(inputUrl)}", sessionId)
        // cancelDiscovery also cancels reconnectJob. When start runs inside that job, the cancel
        // only marks it; start never suspends, so it still runs to the end.
        cancelDiscovery()
        fallbackCandidates.clear()
        diagnosticsJob?.cancel()
        httpDiscoveryJob?.cancel()
        stopCompletionJob?.cancel()
        // Errors from stopping the old playback are swallowed, and the new session goes on
        // regardless.
        runCatching { nativePlayer?.stop() }
        when (parsed) {
            is LiveInput.DirectFlv -> {
                // Discovering is set first because openDirectCandidate accepts only a session that
                // is still discovering.
                _state.value = RalneRiaState.Discovering(sessionId, parsed.url)
                openDirectCandidate(sessionId, parsed.url)
            }
            is LiveInput.DouyinPage -> {
                beginPageDiscovery(sessionId, parsed.url, LivePlatform.DOUYIN)
                scheduleDiscoveryTimeout(sessionId)
            }
            is LiveInput.DouyinShortLink -> {
                _state.value = RalneRiaState.Discovering(sessionId, parsed.url)
                appendLog("客户端解析抖音短链接", sessionId)
                // Resolution runs on IO, and a thrown error is captured into the Result. The
                // handler is relaunched on scope so it runs on the main dispatcher.
                shortLinkResolutionJob = scope.launch(Dispatchers.IO) {
                    val result = runCatching { DouyinShortLinkResolver.resolve(parsed.url) }
                    scope.launch { handleShortLinkResolution(sessionId, result) }
                }
                // Every path except direct FLV gets the 15-second discovery timeout.
                scheduleDiscoveryTimeout(sessionId)
            }
            is LiveInput.KuaishouPage -> {
                beginPageDiscovery(sessionId, parsed.url, LivePlatform.KUAISHOU)
                scheduleDiscoveryTimeout(sessionId)
            }
            is LiveInput.XiaohongshuPage -> {
                beginPageDiscovery(sessionId, parsed.url, LivePlatform.XIAOHONGSHU)
                scheduleDiscoveryTimeout(sessionId)
            }
            is LiveInput.TaobaoRoom -> {
                beginTaobaoDiscovery(sessionId, parsed.liveId)
                scheduleDiscoveryTimeout(sessionId)
            }
            is LiveInput.Unsupported -> Unit
        }
    }

    /**
     * 设置 FLV 获取方式；仅在 Idle/Error 状态允许修改，播放中锁定避免会话中途切换。
     * 切换后下一次 start() 使用新模式。
     */
    fun setAcquisitionMode(mode: FlvAcquisitionMode) {
        val current = _state.value
        // Paused, Stopping, Reconnecting and the other active states are rejected as well, so a
        // paused session keeps its mode until it is stopped.
        if (current !is RalneRiaState.Idle && current !is RalneRiaState.Error) return
        _acquisitionMode.value = mode
    }

    /**
     * 页面发现分发：全自动 = HTTP 优先（失败由 HTTP 回调决定是否兜底）；
     * HTTP 优先 = 仅 HTTP，失败即结束；WebView 优先 = 仅 WebView 拦截。
     * AUTO 下收到 HTTP_DISCOVERY_FAILED 由 handleHttpDiscoveryFailure 升级为 WebView 兜底。
     */
    internal fun beginPageDiscovery(
        sessionId: Long,
        pageUrl: String,
        platform: LivePlatform = LivePlatform.DOUYIN,
    ) {
        if (activeSessionId != sessionId) return
        _state.value = RalneRiaState.Discovering(sessionId, pageUrl, platform)
        // This is reset on every page discovery. WEBVIEW_ONLY turns it on at once, AUTO turns it
        // on later only through enableWebViewFallback, and HTTP_ONLY never turns it on in this
        // class.
        _webViewFallbackEnabled.value = false
        when (_acquisitionMode.value) {
            FlvAcquisitionMode.WEBVIEW_ONLY -> {
                appendLog("获取方式：WebView 优先（仅 WebView）", sessionId)
                _webViewFallbackEnabled.value = true
            }
            FlvAcquisitionMode.AUTO, FlvAcquisitionMode.HTTP_ONLY -> {
                appendLog(
                    "获取方式：${_acquisitionMode.value.label}" +
                        if (_acquisitionMode.value == FlvAcquisitionMode.AUTO) "（HTTP 失败后 WebView 兜底）" else "（HTTP 失败即结束）",
                    sessionId,
                )
                // The HTTP pass runs on IO through the overload that takes the view model first.
                // The job is kept so cancelDiscovery can stop it.
                httpDiscoveryJob = scope.launch(Dispatchers.IO) {
                    beginPageDiscovery(this@RalneRiaViewModel, pageUrl, platform, sessionId)
                }
            }
        }
    }

    private fun beginTaobaoDiscovery(sessionId: Long, liveId: String) {
        if (activeSessionId != sessionId) return
        // The Discovering URL is built from liveId for display. The IO result is handed back
        // through scope.
        _state.value = RalneRiaState.Discovering(sessionId, "https://tbzb.taobao.com/live?liveId=$liveId", LivePlatform.TAOBAO)
        // This drops any HTTP job still running from an earlier call.
        httpDiscoveryJob?.cancel()
        httpDiscoveryJob = scope.launch(Dispatchers.IO) {
            val result = taobaoClient.discover(liveId) { onDiscoveryLog(sessionId, it) }
            scope.launch { beginTaobaoDiscoveryResult(this@RalneRiaViewModel, sessionId, result) }
        }
    }

    /** HTTP 阶段失败分发：AUTO 升级 WebView 兜底；HTTP 优先直接结束并提示必要时切换模式。 */
    internal fun handleHttpDiscoveryFailure(sessionId: Long, reason: String) {
        // AUTO turns the failure into a WebView fallback with a fresh timeout, and any other mode
        // ends the session. A reason with "403" or "429" anywhere in it, such as "HTTP 429", gets
        // the message that asks the user to retry with WebView.
        if (_acquisitionMode.value == FlvAcquisitionMode.AUTO) {
            enableWebViewFallback(sessionId, reason)
        } else {
            failDiscovery(
                sessionId,
                "HTTP_DISCOVERY_FAILED",
                if ("403" in reason || "429" in reason) "页面需要验证，请使用 WebView 重试" else "当前直播间未发现可播放音频流",
            )
        }
    }

    /** discovery 超时仍未发现候选时结束会话。 */
    private fun scheduleDiscoveryTimeout(sessionId: Long) {
        // Only one timeout runs; a new call replaces the old one. After 15 seconds it fails the
        // session only if it is still discovering, so a session already Opening or Playing is left
        // alone.
        discoveryTimeoutJob?.cancel()
        discoveryTimeoutJob = scope.launch {
            delay(15_000L)
            if (isDiscovering(sessionId)) {
                failDiscovery(sessionId, "DISCOVERY_TIMEOUT", "直播可能已结束或受到访问限制")
            }
        }
    }

    internal fun failDiscovery(sessionId: Long, code: String, message: String) {
        // Only the id is checked, not the state, so this can also end a session that is already
        // past discovery.
        if (activeSessionId != sessionId) return
        cancelDiscovery()
        appendLog(message, sessionId)
        _state.value = RalneRiaState.Error(code, message)
    }

    fun setVolume(value: Float) {
        // Volume stays within 0..1 and is sent as a truncated integer percent. For example, 1.4
        // becomes 1.0 and is sent as 100, and 0.999 is sent as 99.
        _volume.value = value.coerceIn(0f, 1f)
        nativePlayer?.setVolume((_volume.value * 100f).toInt())
    }

    fun setMuted(value: Boolean) {
        _muted.value = value
        // Without a player the value is still stored, and obtainPlayer applies it to the next
        // player.
        nativePlayer?.setMuted(value)
    }

    fun setPlaybackMode(mode: PlaybackMode) {
        if (_playbackMode.value == mode) return
        // Read before the mode changes, so it reflects the session at the moment of the switch.
        val playbackActive = _state.value is RalneRiaState.Playing || _state.value is RalneRiaState.Opening
        _playbackMode.value = mode
        // In other states only the flow changes, and the next player.start reads the new
        // nativePlaybackMode. A live switch also zeroes the dropped-bytes baseline, so the
        // backpressure check starts again from zero.
        if (playbackActive) {
            nativePlayer?.setPlaybackMode(nativePlaybackMode)
            nativePlayer?.setAudioChannelMode(nativeOutputChannels)
            resetQueueDiagnostics()
            resetAudioMeter()
            lastLoggedDroppedBytes = 0L
            lastDiagnosticsLogAt = 0L
            appendLog("切换到${mode.label}模式，输出端按需切换，FLV 与解码会话保持不变")
        }
    }


    fun setAudioChannelMode(mode: AudioChannelMode) {
        if (_audioChannelMode.value == mode) return
        _audioChannelMode.value = mode
        // Outside EXPERIMENTAL, or with no active playback, the choice is only stored;
        // nativeOutputChannels picks it up later.
        if (_playbackMode.value == PlaybackMode.EXPERIMENTAL && (_state.value is RalneRiaState.Playing || _state.value is RalneRiaState.Opening)) {
            nativePlayer?.setAudioChannelMode(mode.outputChannels)
            appendLog("切换到${mode.label}输出，FLV 与解码会话保持不变")
        }
    }

    fun pause() {
        // Does nothing from Idle, Paused or Error. From any other state, including Stopping or
        // Reconnecting, it stops playback but keeps a paused notification and marks the pause so
        // the stop settles in Paused.
        if (_state.value is RalneRiaState.Idle || _state.value is RalneRiaState.Paused || _state.value is RalneRiaState.Error) return
        pauseRequested = true
        stopInternal(keepNotification = true)
    }

    fun resume() {
        val input = _lastInput.value
        if (input.isBlank()) {
            _state.value = RalneRiaState.Error("NO_STREAM", "请先在发现页面解析直播链接。")
            return
        }
        // Replays the last input as a brand-new session with a new id. start clears
        // pauseRequested.
        start(input, _resolvedPageTitle.value)
    }

    fun onFlvRequest(
        sessionId: Long,
        url: String,
        requestHeaders: Map<String, String>,
    ) {
        // Callbacks for stale or finished sessions are ignored, so a WebView request that arrives
        // after a pick does nothing.
        if (!isDiscovering(sessionId)) { appendDetailedLog(sessionId, "忽略过期会话的 FLV 回调"); return }
        val platform = (_state.value as? RalneRiaState.Discovering)?.platform ?: LivePlatform.UNKNOWN
        val validation = FlvRequestPolicy.validateFlv(url, platform)
        if (!validation.allowed) {
            appendDetailedLog(sessionId, "忽略不符合平台 FLV 策略的候选：reason=${validation.reason ?: "未知原因"} url=${DiagnosticLogFormatter.url(url)}")
            return
        }
        // Stored URLs are canonical, so two requests that differ only in what canonicalize strips
        // count as one.
        val candidate = FlvCandidate(
            url = FlvRequestPolicy.canonicalize(url),
            headers = FlvRequestPolicy.filterHeaders(requestHeaders),
            selectionPath = FlvRequestPolicy.selectionPath(url),
            audioOnly = FlvRequestPolicy.hasOnlyAudioFlag(url),
            platform = platform,
        )
        // A duplicate is not stored again, but it still goes on to the audio-only check below.
        if (candidates.any { it.url == candidate.url }) {
            appendDetailedLog(sessionId, "重复 FLV 候选：${DiagnosticLogFormatter.url(url)}")
        } else {
            candidates += candidate
            appendLog(
                "WebView 发现 FLV：${DiagnosticLogFormatter.url(candidate.url)}，路径=${candidate.selectionPath}，" +
                    "原始请求头=${DiagnosticLogFormatter.headers(requestHeaders)}，播放器请求头=${DiagnosticLogFormatter.headers(candidate.headers)}",
                sessionId,
            )
        }
        // An audio-only request skips the window and opens at once. Otherwise the first request
        // starts a single 3-second window that later requests join; for example, requests at 0 s
        // and 2 s are ranked together at 3 s.
        if (candidate.isAudioOnly) {
            appendDetailedLog(sessionId, "WebView 请求命中 only_audio，立即进入播放")
            selectionJob?.cancel()
            selectionJob = null
            openPreferredCandidate(sessionId)
        } else {
            val job = selectionJob
            if (job == null) {
                selectionJob = scope.launch {
                    delay(3_000)
                    openPreferredCandidate(sessionId)
                }
            }
        }
    }

    fun onPageHtml(
        sessionId: Long,
        html: String,
        headers: Map<String, String>,
        finalPageUrl: String? = null,
    ) {
        if (!isDiscovering(sessionId)) { appendDetailedLog(sessionId, "忽略过期会话的页面 HTML"); return }
        DouyinFlvExtractor.extractPageTitle(html)?.let { pageTitle ->
            applyResolvedPageTitle(sessionId, "WebView", pageTitle)
        }
        val currentInput = (_state.value as? RalneRiaState.Discovering)?.pageUrl ?: ""
        val platform = (_state.value as? RalneRiaState.Discovering)?.platform ?: LivePlatform.DOUYIN
        // 跟随重定向后的最终页面 URL，仅当其为同平台的合法页面时采用。
        val origin = finalPageUrl
            ?.takeIf { LiveInputParser.isAllowedPageUrl(it) && LiveInputParser.platformForUrl(it) == platform }
            ?: currentInput
        // Douyin HTML goes to its own extractor and does not use origin; the other platforms go
        // through the coordinator with origin.
        val found = if (platform == LivePlatform.DOUYIN) {
            DouyinFlvExtractor.extractCandidates(html, headers) { message ->
                appendDetailedLog(sessionId, "WebView HTML 提取器：$message")
            }
        } else {
            PlatformDiscoveryCoordinator.extract(platform, origin, html, headers)
        }
        if (found.isEmpty()) { appendDetailedLog(sessionId, "WebView 页面 HTML 未找到平台 FLV"); return }
        var added = 0
        // Candidates are merged by URL. A new URL is appended and counted. An existing one is
        // replaced only when the new copy adds audio-only or a known videoBitrate: an entry
        // (audioOnly=false, bitrate=null) is replaced by (false, "800k") but kept against (false,
        // null).
        found.forEach { candidate ->
            val existingIndex = candidates.indexOfFirst { it.url == candidate.url }
            if (existingIndex < 0) {
                candidates += candidate
                added += 1
            } else if ((!candidates[existingIndex].isAudioOnly && candidate.isAudioOnly) ||
                (candidates[existingIndex].videoBitrate == null && candidate.videoBitrate != null)
            ) {
                candidates[existingIndex] = candidate
            }
        }
        appendDetailedLog(sessionId, "WebView 页面 HTML 提取 FLV：发现=${found.size}，新增=$added，音频专用=${found.count { it.isAudioOnly }}")
        found.forEach { candidate ->
            appendDetailedLog(sessionId, "WebView HTML 候选：${DiagnosticLogFormatter.url(candidate.url)}，路径=${candidate.selectionPath}，audioOnly=${candidate.isAudioOnly}，videoBitrate=${candidate.videoBitrate ?: "unknown"}")
        }
        // Unlike onFlvRequest, HTML results never open at once; they only start the 3-second
        // window when none is pending.
        if (selectionJob == null) selectionJob = scope.launch { delay(3_000); openPreferredCandidate(sessionId) }
    }

    internal fun applyResolvedPageTitle(sessionId: Long, source: String, candidate: String) {
        val normalizedTitle = candidate.trim()
        if (normalizedTitle.isBlank()) return
        // The first title wins, so a title already set by start or by an earlier page is never
        // replaced.
        if (!_resolvedPageTitle.value.isNullOrBlank()) return
        _resolvedPageTitle.value = normalizedTitle
        appendDetailedLog(sessionId, "$source 页面标题：$normalizedTitle")
    }

    fun onDiscoveryError(sessionId: Long, message: String) {
        // Unlike failDiscovery, this also requires the session to be in Discovering.
        if (!isDiscovering(sessionId)) return
        cancelDiscovery()
        appendLog("采集错误：$message", sessionId)
        _state.value = RalneRiaState.Error("DISCOVERY_FAILED", message)
    }

    fun onDiscoveryLog(sessionId: Long, message: String) {
        // Only the id is checked, so discovery logs keep flowing while the session opens or plays.
        if (sessionId != activeSessionId) return
        appendDetailedLog(sessionId, message)
    }

    fun stop() {
        pauseRequested = false
        stopInternal(keepNotification = false)
    }

    /**
     * Shared by stop and pause. It tears down discovery and meters, asks the player to stop, and
     * then settles the state after a short delay.
     */
    private fun stopInternal(keepNotification: Boolean) {
        // Error is not Idle, so stopping from Error still passes through Stopping to Idle.
        if (_state.value is RalneRiaState.Idle) return
        val sessionId = activeSessionId
        if (keepNotification) PlaybackNotificationService.showPaused(getApplication<Application>().applicationContext)
        else PlaybackNotificationService.stop(getApplication<Application>().applicationContext)
        cancelDiscovery()
        diagnosticsJob?.cancel()
        resetQueueDiagnostics()
        resetAudioMeter()
        _state.value = RalneRiaState.Stopping(sessionId)
        appendLog("正在停止播放", sessionId)
        // A failed stop becomes Error through failIfCurrent. The delayed step below then leaves
        // that Error alone, because the state is no longer Stopping.
        runCatching { nativePlayer?.stop() }.onFailure { failIfCurrent(sessionId, "NATIVE_STOP_FAILED", it) }
        stopCompletionJob?.cancel()
        // Stopping lasts 300 ms. It then becomes Paused or Idle only if no newer session or state
        // has replaced it, so a start during the wait wins.
        stopCompletionJob = scope.launch {
            delay(300)
            if (activeSessionId == sessionId && _state.value is RalneRiaState.Stopping) {
                _state.value = if (pauseRequested) RalneRiaState.Paused else RalneRiaState.Idle
            }
        }
    }

    fun onActivityStopped() {
        // With background playback off, leaving the screen is treated as a user stop.
        if (!settingsRepository.isBackgroundPlaybackEnabled()) stop()
    }

    override fun onNativeState(sessionId: Long, state: String, detail: String?) {
        // Native callbacks are moved onto scope, so the session check and the state change run on
        // the main dispatcher.
        scope.launch {
            // Reaching PLAYING resets the reconnect budget. A stream that recovers after a stall
            // gets the full `MAX_RECONNECT_ATTEMPTS` again the next time it stalls.
            if (sessionId == activeSessionId && state.equals("PLAYING", ignoreCase = true)) reconnectAttempt = 0
            handleNativeState(this@RalneRiaViewModel, sessionId, state, detail)
        }
    }

    override fun onNativeLog(sessionId: Long, level: String, message: String) {
        // Unlike the state and error callbacks, this one checks the session and logs without
        // moving onto scope.
        if (sessionId != activeSessionId) return
        appendDetailedLog(sessionId, "native/$level: $message")
    }

    override fun onNativeError(sessionId: Long, code: String, message: String) {
        scope.launch { handleNativeError(this@RalneRiaViewModel, sessionId, code, message) }
    }

    /**
     * Reconnects after the input could not be opened. It shares reconnectAttempt with
     * scheduleReconnect but allows only MAX_INPUT_OPEN_RECONNECT_ATTEMPTS, which is 1. The first
     * call retries as attempt 1, and a second call before a PLAYING reset ends in Error. A count
     * of 1 or more left over from a stall reconnect also ends it at once.
     */
    internal fun scheduleInputOpenReconnect(sessionId: Long) {
        if (sessionId != activeSessionId) return
        val activeJob = reconnectJob
        // A reconnect that is already waiting absorbs repeated reports.
        if (activeJob?.isActive == true) return
        if (reconnectAttempt >= MAX_INPUT_OPEN_RECONNECT_ATTEMPTS) {
            cancelDiscovery()
            PlaybackNotificationService.stop(getApplication<Application>().applicationContext)
            val message = "网络异常，请检查直播状态或连接"
            appendLog(message, sessionId)
            _state.value = RalneRiaState.Error("INPUT_OPEN_RETRY_EXHAUSTED", message)
            return
        }
        reconnectAttempt += 1
        val attempt = reconnectAttempt
        _state.value = RalneRiaState.Reconnecting(sessionId, attempt)
        appendLog("网络连接失败，准备刷新直播间并重连：第 $attempt 次", sessionId)
        // A user stop, a new start or an error during the wait cancels the reconnect.
        reconnectJob = scope.launch { reconnectAfterDelay(attempt, sessionId) }
    }

    /**
     * Reconnects after the stream went quiet. It allows up to MAX_RECONNECT_ATTEMPTS restarts (5),
     * and the sixth call ends in Error unless a PLAYING report zeroed the count in between.
     */
    internal fun scheduleReconnect(sessionId: Long) {
        if (sessionId != activeSessionId) return
        val activeJob = reconnectJob
        if (activeJob?.isActive == true) return
        if (reconnectAttempt >= MAX_RECONNECT_ATTEMPTS) {
            cancelDiscovery()
            PlaybackNotificationService.stop(getApplication<Application>().applicationContext)
            val message = "直播流长时间无数据，且重连失败，请检查直播状态或网络。"
            appendLog("重连次数已达上限，直播可能已结束或网络不可用", sessionId)
            _state.value = RalneRiaState.Error("RECONNECT_EXHAUSTED", message)
            return
        }
        reconnectAttempt += 1
        val attempt = reconnectAttempt
        _state.value = RalneRiaState.Reconnecting(sessionId, attempt)
        appendLog("FLV 长时间无数据，准备刷新直播间并重连：第 $attempt 次", sessionId)
        reconnectJob = scope.launch {
            val previousInput = _lastInput.value
            if (previousInput.isBlank()) {
                failIfCurrent(sessionId, "RECONNECT_FAILED", IllegalStateException("直播流长时间无数据，且重连失败，请检查直播状态或网络。"))
                return@launch
            }
            // 用上次的直播入口重新进入页面发现；抖音短链入口会再次解析。
            automaticReconnect = true
            start(previousInput, _resolvedPageTitle.value)
        }
    }

    override fun onCleared() {
        // nextSessionId never hands out MIN_VALUE, so every callback that arrives after clearing
        // fails its session check.
        activeSessionId = Long.MIN_VALUE
        cancelDiscovery()
        stopCompletionJob?.cancel()
        runCatching { nativePlayer?.close() }
        PlaybackNotificationService.stop(getApplication<Application>().applicationContext)
        nativePlayer = null
        // Cancelling the scope also ends the diagnostics poll and any pending window, timeout or
        // reconnect job.
        scope.cancel()
        super.onCleared()
    }

    internal fun openDirectCandidate(sessionId: Long, url: String) {
        if (!isDiscovering(sessionId)) return
        // The platform comes from the URL itself, and the policy's normalizedUrl, not the raw
        // input, is what gets played.
        val validation = FlvRequestPolicy.validateFlv(url, LiveInputParser.platformForUrl(url))
        val normalized = validation.normalizedUrl
        if (!validation.allowed || normalized == null) {
            failDiscovery(
                sessionId,
                "INVALID_FLV",
                "直播可能已结束或受到访问限制",
            )
            return
        }
        candidates.clear()
        fallbackCandidates.clear()
        // A direct candidate carries no captured headers, so playbackHeaders works from the
        // platform and an empty map.
        candidates += FlvCandidate(normalized, emptyMap(), "direct.flv", FlvRequestPolicy.hasOnlyAudioFlag(normalized), platform = LiveInputParser.platformForUrl(normalized))
        val candidate = candidates.single()
        // cancelDiscovery empties candidates, which is why the candidate was read out first.
        cancelDiscovery()
        _state.value = RalneRiaState.Opening(sessionId)
        appendLog("直接 FLV 已通过校验：${DiagnosticLogFormatter.url(candidate.url)}，audioOnly=${candidate.isAudioOnly}", sessionId)
        // Notification, player creation and start share one runCatching, so a failure in any of
        // them ends the session with NATIVE_OPEN_FAILED.
        runCatching {
            PlaybackNotificationService.start(getApplication<Application>().applicationContext, _resolvedPageTitle.value)
            val player = obtainPlayer()
            player.start(candidate.url, FlvRequestPolicy.playbackHeaders(candidate.platform, candidate.headers), sessionId, nativePlaybackMode, nativeOutputChannels)
            startDiagnosticsPolling(sessionId)
        }.onFailure { failIfCurrent(sessionId, "NATIVE_OPEN_FAILED", it) }
    }

    internal fun openPreferredCandidate(sessionId: Long) {
        // Cleared first so that a later WebView result can start a fresh window after an empty
        // pick.
        selectionJob = null
        if (!isDiscovering(sessionId)) return
        val selected = selectPreferredCandidate(candidates)
        // With nothing to choose, the session stays in Discovering and waits for more candidates
        // or for the timeout.
        if (selected == null) {
            appendDetailedLog(sessionId, "WebView 排序未选出候选：当前候选数=${candidates.size}")
            return
        }
        // A generated fallback URL is probed only once per discovery. A reachable one is recorded
        // in `probedCandidates` and opened; an unreachable one ends the discovery.
        if (selected.trust == CandidateTrust.GENERATED_FALLBACK && selected.url !in probedCandidates) {
            appendDetailedLog(sessionId, "小红书备用 FLV 正在进行 GET Range 可达性确认")
            scope.launch(Dispatchers.IO) { probePreferredCandidate(selected, sessionId) }
            return
        }
        // Copied before cancelDiscovery empties candidates. The unselected rest replaces the whole
        // fallback list.
        val snapshot = candidates.toList()
        fallbackCandidates.clear()
        fallbackCandidates += snapshot.filterNot { it.url == selected.url }
        // indexOf compares whole candidates; the result is used only in the log line.
        val selectedIndex = snapshot.indexOf(selected)
        cancelDiscovery()
        _state.value = RalneRiaState.Opening(sessionId)
        appendLog("选择 FLV：${DiagnosticLogFormatter.url(selected.url)}，路径=${selected.selectionPath ?: FlvRequestPolicy.selectionPath(selected.url)}，audioOnly=${selected.isAudioOnly}，候选总数=${snapshot.size}，来源=WebView", sessionId)
        val selectedQuality = FlvRequestPolicy.quality(selected.url)
        val selectedBitrate = selected.videoBitrate ?: FlvRequestPolicy.bitrate(selected.url) ?: "unknown"
        val queryCount = FlvRequestPolicy.queryCount(selected.url)
        appendDetailedLog(sessionId, "WebView 排序结果：selectedIndex=$selectedIndex quality=$selectedQuality videoBitrate=$selectedBitrate queryCount=$queryCount")
        runCatching {
            PlaybackNotificationService.start(getApplication<Application>().applicationContext, _resolvedPageTitle.value)
            val player = obtainPlayer()
            player.start(selected.url, FlvRequestPolicy.playbackHeaders(selected.platform, selected.headers), sessionId, nativePlaybackMode, nativeOutputChannels)
            startDiagnosticsPolling(sessionId)
        }.onFailure { failIfCurrent(sessionId, "NATIVE_OPEN_FAILED", it) }
    }

    /** HTTP 阶段全部候选收集完成后调用：延迟排序并选最优打开。 */
    internal fun openHttpCandidates(sessionId: Long, httpCandidates: List<FlvCandidate>) {
        if (!isDiscovering(sessionId)) return
        candidates.clear()
        // Replaces, rather than merges, whatever was gathered before. Each URL is canonicalized
        // and its headers filtered, the same way onFlvRequest stores WebView hits.
        candidates += httpCandidates.map {
            it.copy(url = FlvRequestPolicy.canonicalize(it.url), headers = FlvRequestPolicy.filterHeaders(it.headers))
        }
        appendDetailedLog(sessionId, "HTTP FLV 候选已全部收集：${candidates.size} 个，等待 ${CANDIDATE_WINDOW_MS}ms 后排序选择")
        // Any earlier window is cancelled, so the 3-second wait restarts from this batch.
        selectionJob?.cancel()
        selectionJob = scope.launch {
            delay(CANDIDATE_WINDOW_MS)
            openHttpPreferredCandidate(sessionId)
        }
    }

    /**
     * Picks from the HTTP batch, and also from the single fallback that tryOpenNextCandidate
     * places in candidates.
     */
    internal fun openHttpPreferredCandidate(sessionId: Long) {
        selectionJob = null
        if (!isDiscovering(sessionId)) return
        val selected = selectPreferredCandidate(candidates)
        if (selected == null) {
            // 规范化后无可用候选：AUTO 升级 WebView 兜底；HTTP 优先直接结束。
            if (_acquisitionMode.value == FlvAcquisitionMode.AUTO) {
                enableWebViewFallback(sessionId, "HTTP 候选规范化后不可播放")
            } else {
                cancelDiscovery()
                _state.value = RalneRiaState.Error("HTTP_DISCOVERY_FAILED", "HTTP 候选规范化后不可播放")
            }
            return
        }
        if (selected.trust == CandidateTrust.GENERATED_FALLBACK && selected.url !in probedCandidates) {
            appendDetailedLog(sessionId, "小红书备用 FLV 正在进行 GET Range 可达性确认")
            scope.launch(Dispatchers.IO) { probeHttpPreferredCandidate(selected, sessionId) }
            return
        }
        val snapshot = candidates.toList()
        // Canonicalizes each stored URL and compares it with the pick; the result is -1 if nothing
        // matches, and it is used only for logging.
        val selectedIndex = snapshot.indexOfFirst { FlvRequestPolicy.canonicalize(it.url) == selected.url }
        snapshot.forEachIndexed { index, candidate ->
            appendDetailedLog(
                sessionId,
                "HTTP 候选[$index]：URL=${DiagnosticLogFormatter.url(candidate.url)}，audioOnly=${candidate.isAudioOnly}，quality=${FlvRequestPolicy.quality(candidate.url)}，bitrate=${candidate.videoBitrate ?: FlvRequestPolicy.bitrate(candidate.url) ?: "unknown"}，queryCount=${FlvRequestPolicy.queryCount(candidate.url)}，path=${candidate.selectionPath ?: FlvRequestPolicy.selectionPath(candidate.url)}",
            )
        }
        appendDetailedLog(sessionId, "HTTP 最终选择：[$selectedIndex]")
        // The other candidates become the fallbacks that `tryOpenNextCandidate` consumes; when it
        // reopens a single fallback here, the remaining ones are kept.
        fallbackCandidates += snapshot.filter { candidate ->
            candidate.url != selected.url && fallbackCandidates.none { it.url == candidate.url }
        }
        cancelDiscovery()
        _state.value = RalneRiaState.Opening(sessionId)
        appendLog("HTTP 快速发现命中 FLV：${DiagnosticLogFormatter.url(selected.url)}，路径=${selected.selectionPath ?: FlvRequestPolicy.selectionPath(selected.url)}，audioOnly=${selected.isAudioOnly}，候选扫描数=${snapshot.size}，WebView=未启用", sessionId)
        runCatching {
            PlaybackNotificationService.start(getApplication<Application>().applicationContext, _resolvedPageTitle.value)
            val player = obtainPlayer()
            player.start(selected.url, FlvRequestPolicy.playbackHeaders(selected.platform, selected.headers), sessionId, nativePlaybackMode, nativeOutputChannels)
            startDiagnosticsPolling(sessionId)
        }.onFailure { failIfCurrent(sessionId, "NATIVE_OPEN_FAILED", it) }
    }

    /**
     * The native player is created lazily and reused across sessions; a new one gets the volume
     * and mute chosen before it existed.
     */
    private fun obtainPlayer(): NativePlayer = nativePlayer ?: NativePlayer(this).also { player ->
        nativePlayer = player
        player.setVolume((_volume.value * 100f).toInt())
        player.setMuted(_muted.value)
    }

    private fun selectPreferredCandidate(items: Iterable<FlvCandidate>): FlvCandidate? {
        return FlvRequestPolicy.selectPreferred(items)
    }

    /** HTTP 阶段失败后转入 WebView 采集，并为 WebView 重新计时。 */
    private fun enableWebViewFallback(sessionId: Long, reason: String) {
        if (!isDiscovering(sessionId)) return
        _webViewFallbackEnabled.value = true
        appendDetailedLog(sessionId, "HTTP 快速探测失败，启用 WebView 兜底：$reason")
        // 重启 discovery 预算：WebView 抓包独立于 HTTP 的 15s 超时。
        discoveryTimeoutJob?.cancel()
        discoveryTimeoutJob = scope.launch {
            delay(15_000L)
            if (isDiscovering(sessionId)) {
                cancelDiscovery()
                appendLog("WebView 兜底超时：未发现可播放的 FLV 音频流", sessionId)
                // This uses the same DISCOVERY_TIMEOUT code as scheduleDiscoveryTimeout but a
                // different message.
                _state.value = RalneRiaState.Error("DISCOVERY_TIMEOUT", "未发现可播放的 FLV 音频流")
            }
        }
    }

    /**
     * Polls every DIAGNOSTICS_INTERVAL_MS until the job is cancelled or another session becomes
     * active. Meter values are read only when diagnostics are available, and a queue line is
     * written at most once per DIAGNOSTICS_LOG_INTERVAL_MS across polls.
     */
    private fun startDiagnosticsPolling(sessionId: Long) {
        diagnosticsJob?.cancel()
        diagnosticsJob = scope.launch {
            while (isActive && activeSessionId == sessionId) {
                nativePlayer?.getDiagnostics()?.let { diagnostics ->
                    _queueDiagnostics.value = diagnostics.toQueueDiagnostics()
                    nativePlayer?.getMeter()?.let { meter ->
                        _audioMeter.value = AudioMeter(
                            leftPeak = meter.leftPeak,
                            rightPeak = meter.rightPeak,
                            leftRms = meter.leftRms,
                            rightRms = meter.rightRms,
                        )
                        PlaybackOverlayService
                            .updateMeterIfRunning(meter.leftPeak, meter.rightPeak, meter.leftRms, meter.rightRms)
                    }
                    val now = System.currentTimeMillis()
                    if (now - lastDiagnosticsLogAt >= DIAGNOSTICS_LOG_INTERVAL_MS) {
                        lastDiagnosticsLogAt = now
                        appendDetailedLog(
                            sessionId,
                            "queue: queued=${diagnostics.queuedBytes}B/${diagnostics.capacityBytes}B dropped=${diagnostics.droppedBytes}B underruns=${diagnostics.underruns} callbacks=${diagnostics.callbacks} rendered=${diagnostics.renderedBytes}B",
                        )
                    }
                    // droppedBytes is cumulative, so a line is added only when it grows: going
                    // from 0 to 4096 logs once, staying at 4096 does not, and reaching 8192 logs
                    // again.
                    if (diagnostics.droppedBytes > lastLoggedDroppedBytes) {
                        appendBackpressureLog("触发背压阈值，上下文动态补偿，累计=${diagnostics.droppedBytes}B", sessionId)
                        lastLoggedDroppedBytes = diagnostics.droppedBytes
                    }
                }
                delay(DIAGNOSTICS_INTERVAL_MS)
            }
        }
    }

    internal fun resetQueueDiagnostics() {
        _queueDiagnostics.value = QueueDiagnostics()
    }

    internal fun resetAudioMeter() {
        _audioMeter.value = AudioMeter.Empty
        // The overlay gets its no-argument update, so it changes along with the flow.
        PlaybackOverlayService.updateMeterIfRunning()
    }

    internal fun failIfCurrent(
        sessionId: Long,
        code: String,
        thrown: Throwable,
    ) {
        // Reports for a replaced session are ignored, so an old player failure cannot end the
        // current session.
        if (sessionId != activeSessionId) return
        PlaybackNotificationService.stop(getApplication<Application>().applicationContext)
        // A throwable without a message falls back to its class name; an IllegalStateException
        // with no message yields "IllegalStateException".
        val rawMessage = thrown.message ?: thrown.javaClass.simpleName
        val readableMessage = playbackErrorMessage(code, rawMessage)
        appendLog("播放错误：$code：$readableMessage", sessionId)
        _state.value = RalneRiaState.Error(code, readableMessage)
    }

    /**
     * READ_FAILED, or raw text containing that phrase in any letter case, becomes a single
     * readable message. Any other text is shown as it is.
     */
    internal fun playbackErrorMessage(code: String, rawMessage: String): String =
        if (code == "READ_FAILED" || rawMessage.contains("Invalid data found when processing input", ignoreCase = true)) {
            "媒体数据异常，请检查直播状态或尝试重启播放"
        } else {
            rawMessage
        }

    /**
     * Both checks are needed: the id alone stays matched while the session is Opening or Playing,
     * and the state alone could belong to an older session.
     */
    internal fun isDiscovering(sessionId: Long): Boolean = activeSessionId == sessionId && (_state.value as? RalneRiaState.Discovering)?.sessionId == sessionId

    /**
     * Cancels every discovery-phase job and any waiting reconnect, and clears candidates and
     * probedCandidates. fallbackCandidates and the diagnostics poll are left to the callers that
     * manage them.
     */
    internal fun cancelDiscovery() {
        selectionJob?.cancel()
        selectionJob = null
        discoveryTimeoutJob?.cancel()
        discoveryTimeoutJob = null
        httpDiscoveryJob?.cancel()
        httpDiscoveryJob = null
        shortLinkResolutionJob?.cancel()
        shortLinkResolutionJob = null
        reconnectJob?.cancel()
        reconnectJob = null
        _webViewFallbackEnabled.value = false
        candidates.clear()
        probedCandidates.clear()
    }

    internal fun tryOpenNextCandidate(sessionId: Long): Boolean {
        if (sessionId != activeSessionId) return false
        // Returns false when the queue is empty, which leaves the caller to handle the failure.
        val next = fallbackCandidates.removeFirstOrNull() ?: return false
        // The Discovering state needs a page URL. The last input is used when it is an allowed
        // page URL; otherwise a fixed Douyin page URL stands in.
        val sourceUrl = _lastInput.value.takeIf(LiveInputParser::isAllowedPageUrl) ?: "https://www.douyin.com/"
        val platform = next.platform.takeIf { it != LivePlatform.UNKNOWN } ?: LiveInputParser.platformForUrl(sourceUrl)
        candidates.clear()
        candidates += next
        // Moving back to Discovering lets openHttpPreferredCandidate pass its isDiscovering check,
        // and it then opens the single queued candidate.
        _state.value = RalneRiaState.Discovering(sessionId, sourceUrl, platform)
        appendLog("当前 FLV 打开失败，切换到下一个候选", sessionId)
        openHttpPreferredCandidate(sessionId)
        return true
    }

    private fun appendLog(message: String) {
        appendLog(message, activeSessionId)
    }

    internal fun appendLog(message: String, sessionId: Long?) {
        // Every app-level line is prefixed "app: " so it can be told apart from the "native/"
        // lines.
        appendDetailedLog(sessionId, "app: $message")
    }

    private fun appendBackpressureLog(message: String, sessionId: Long?) {
        // Keeps only the newest MAX_LOG_LINES entries: adding a 41st line drops the oldest.
        _logs.update { (it + message).takeLast(MAX_LOG_LINES) }
        appendDetailedLog(sessionId, "app: $message")
    }

    internal fun appendDetailedLog(sessionId: Long?, message: String) {
        val logger = localLogger ?: return
        scope.launch(detailedLogDispatcher) {
            // The wall-clock timestamp is taken when the write coroutine runs on the log
            // dispatcher, not at the call site.
            appendDetailedLogTo(logger, sessionId, "${System.currentTimeMillis()} $message")
        }
    }

    /**
     * Only four native counters reach the UI flow; callbacks and rendered bytes appear only in the
     * periodic log line.
     */
    private fun NativeDiagnostics.toQueueDiagnostics(): QueueDiagnostics = QueueDiagnostics(
        queuedBytes = queuedBytes,
        capacityBytes = capacityBytes,
        droppedBytes = droppedBytes,
        underruns = underruns,
    )

    companion object {
        private const val MAX_LOG_LINES = 40
        private const val DISCOVERY_TIMEOUT_MS = 15_000L
        private const val CANDIDATE_WINDOW_MS = 3_000L
        private const val RECONNECT_DELAY_MS = 1_000L
        private const val MAX_INPUT_OPEN_RECONNECT_ATTEMPTS = 1
        private const val MAX_RECONNECT_ATTEMPTS = 5
        // With the 1-second log interval, roughly every fourth poll writes a queue line.
        private const val DIAGNOSTICS_INTERVAL_MS = 250L
        private const val DIAGNOSTICS_LOG_INTERVAL_MS = 1_000L
        private const val MEDIA_DATA_ERROR_MESSAGE = "媒体数据异常，请检查直播状态或尝试重启播放"
        private const val OBSERVATION_PLACEHOLDER = "正在解开乱麻..."
        private const val STOP_COMPLETION_MS = 300L
    }
}
