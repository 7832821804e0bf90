/*
 * Scans an HTML page for FLV stream URLs and its title, returning FlvCandidate objects with one
 * entry per normalized URL. extractCandidates normalizes the markup and then works through up to
 * four passes, each running only while no audio-only candidate has been accepted: a quick regex
 * pass for an audio-only URL, JSON fragments in each script body, JSON fragments in the whole
 * page, and a raw regex fallback. Every URL passes through the local addCandidate closure, which
 * validates it with FlvRequestPolicy, counts the outcome, dedupes by URL and reports whether
 * scanning must stop. JSON is read by a small private recursive-descent parser, and stream_data
 * strings are parsed again as nested JSON.
 */
package com.ralneria.android.discovery

object DouyinFlvExtractor {
    /**
     * Non-greedy match up to the first closing title tag; DOT_MATCHES_ALL lets a title span
     * several lines.
     */
    private val pageTitlePattern = Regex(
        pattern = "<title\\b[^>]*>(?<title>.*?)</title\\s*>",
        options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    /**
     * Non-greedy, so each script element's body is captured on its own instead of one match
     * running from the first script to the last.
     */
    private val scriptPattern = Regex(
        pattern = "<script\\b[^>]*>(?<body>.*?)</script\\s*>",
        options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )
    /**
     * Shared by the early audio-only pass and the raw fallback pass; the matched text itself is
     * offered as the candidate URL.
     */
    private val flvUrlPattern = Regex(
        pattern = "",
        option = RegexOption.IGNORE_CASE
    )

    /**
     * Only the first title element is used. It is entity-decoded, put through two regex
     * replacements to a single space, and trimmed, and null comes back when nothing but whitespace
     * is left, so "<title>  </title>" gives null.
     */
    fun extractPageTitle(html: String): String? {
        val title = pageTitlePattern.find(html)?.groups?.get("title")?.value
            ?.let(::decodeHtmlEntities)
            ?.replace(Regex(""), " ")
            ?.replace(Regex(""), " ")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        return title
    }

    /**
     * Candidates come back in the order their normalized URL was first seen, because a linked map
     * keeps insertion order even when an entry is replaced. The same headers map is attached to
     * every candidate, and blank input returns an empty list after one log line.
     */
    fun extractCandidates(
        html: String,
        headers: Map<String, String> = emptyMap(),
        onLog: ((String) -> Unit)? = null
    ): List<FlvCandidate> {
        if (html.isBlank()) {
            onLog?.invoke("提取器输入为空")
            return emptyList()
        }

        // Every later scan and every context substring indexes into normalized rather than html,
        // so match ranges are only valid against this string.
        val normalized = normalizeMarkup(html)
        val candidates = linkedMapOf<String, FlvCandidate>()
        // These counters feed only the summary log; accepted counts calls that passed validation,
        // not unique URLs.
        var rejected = 0
        var accepted = 0

        // Returns true when an audio-only candidate was accepted, which stops further scanning.
        fun addCandidate(url: String?, sourcePath: String, audioOnly: Boolean, videoBitrate: Long?): Boolean {
            // A null URL is validated as an empty string rather than skipped.
            val validation = FlvRequestPolicy.validateFlv(url.orEmpty())
            val normalizedUrl = validation.normalizedUrl
            if (!validation.allowed || normalizedUrl == null) {
                rejected += 1
                onLog?.invoke("$sourcePath reason=${validation.reason.orEmpty()} url=${DiagnosticLogFormatter.url(url)}")
                return false
            }

            accepted += 1
            val candidate = FlvCandidate(
                url = normalizedUrl,
                headers = headers,
                selectionPath = sourcePath,
                audioOnly = audioOnly,
                videoBitrate = videoBitrate,
                audioProperty = if (audioOnly) AudioStreamProperty.ONLY_AUDIO else AudioStreamProperty.UNKNOWN,
                platform = LivePlatform.DOUYIN
            )
            // A repeated URL replaces the stored candidate only when it adds something: the
            // audio-only flag, headers where there were none, or a bitrate. For example, if
            // html.json stores a URL with bitrate 500 and the raw pass later finds it with a null
            // bitrate, the first entry stays.
            val existing = candidates[normalizedUrl]
            if (
                existing == null ||
                (!existing.isAudioOnly && candidate.isAudioOnly) ||
                (existing.headers.isEmpty() && candidate.headers.isNotEmpty()) ||
                (existing.videoBitrate == null && candidate.videoBitrate != null)
            ) {
                candidates[normalizedUrl] = candidate
            }
            onLog?.invoke(
                "候选校验通过：path=$sourcePath audioOnly=${candidate.isAudioOnly} videoBitrate=${candidate.videoBitrate ?: "unknown"} " +
                    "url=${DiagnosticLogFormatter.url(normalizedUrl)}"
            )
            // The flag of the new candidate is returned even when the stored entry was kept, so a
            // repeated audio-only URL still stops the scan.
            return candidate.isAudioOnly
        }

        // Predicate for the early pass. The isAllowedFlv check comes first, so a disallowed URL
        // never triggers the early return, whatever markers surround it.
        fun isAudioOnlyRawMatch(match: MatchResult): Boolean {
            val url = match.value.trimEnd(*charArrayOf())
            if (!FlvRequestPolicy.isAllowedFlv(url)) return false

            // Look at up to 256 characters before the match for audio-only markers.
            val context = normalized.substring(
                (match.range.first - 256).coerceAtLeast(0),
                match.range.last + 1
            )
            // The window runs through the end of the match, so markers inside the URL text count
            // as well as those in the preceding text.
            return FlvRequestPolicy.hasOnlyAudioFlag(url) ||
                context.contains("only_audio", ignoreCase = true) ||
                context.contains("audio_only", ignoreCase = true) ||
                context.contains("", ignoreCase = true) ||
                context.contains("", ignoreCase = true)
        }

        // Takes only the first qualifying match, adds it and returns at once, skipping the script
        // and JSON passes and the summary log.
        flvUrlPattern.findAll(normalized)
            .firstOrNull { isAudioOnlyRawMatch(it) }
            ?.let { match ->
                addCandidate(
                    url = match.value.trimEnd(*charArrayOf()),
                    sourcePath = "html.only_audio",
                    audioOnly = true,
                    videoBitrate = null
                )
                onLog?.invoke("命中 only_audio 候选，停止继续扫描其他 FLV")
                return candidates.values.toList()
            }

        // Collected into a list so the summary can report scripts.size.
        val scripts = scriptPattern.findAll(normalized).toList()
        var jsonFragments = 0
        var stopRemainingScan = false
        // return@forEach only skips an iteration, so after a stop the remaining script bodies are
        // passed over without being parsed.
        scripts.forEach { script ->
            if (stopRemainingScan) return@forEach
            val fragments = collectJsonFragments(
                source = script.groups["body"]?.value.orEmpty(),
                addCandidate = ::addCandidate
            )
            jsonFragments += fragments.fragmentCount
            if (fragments.stopped) {
                stopRemainingScan = true
            }
        }
        // The whole page is scanned again, so JSON inside script bodies reaches addCandidate a
        // second time; the map absorbs the repeats, but accepted grows with each call.
        if (!stopRemainingScan) {
            val fragments = collectJsonFragments(normalized, ::addCandidate)
            jsonFragments += fragments.fragmentCount
            stopRemainingScan = fragments.stopped
        }

        var rawFlvMatches = 0
        if (!stopRemainingScan) {
            loop@ for (match in flvUrlPattern.findAll(normalized)) {
                rawFlvMatches += 1
                val contextStart = (match.range.first - 256).coerceAtLeast(0)
                val contextEnd = match.range.last + 1
                val context = normalized.substring(contextStart, contextEnd)
                // Same window and markers as isAudioOnlyRawMatch, but without the hasOnlyAudioFlag
                // check on the URL.
                val audioOnly = context.contains("only_audio", ignoreCase = true) ||
                    context.contains("audio_only", ignoreCase = true) ||
                    context.contains("", ignoreCase = true) ||
                    context.contains("", ignoreCase = true)
                // Stops at the first accepted audio-only URL; ordinary matches keep the loop
                // going.
                if (
                    addCandidate(
                        url = match.value.trimEnd(*charArrayOf()),
                        sourcePath = if (audioOnly) "html.only_audio" else "",
                        audioOnly = audioOnly,
                        videoBitrate = null
                    )
                ) {
                    stopRemainingScan = true
                    break@loop
                }
            }
        }
        // One log line covers a stop from either JSON pass or from the raw pass.
        if (stopRemainingScan) {
            onLog?.invoke("命中 only_audio 候选，停止继续扫描其他 FLV")
        }

        // Because accepted counts every passing call and unique counts map entries, accepted is
        // never less than unique.
        onLog?.invoke(
            "提取器扫描完成：scripts=${scripts.size} jsonFragments=$jsonFragments " +
                "rawFlvMatches=$rawFlvMatches accepted=$accepted rejected=$rejected unique=${candidates.size}"
        )
        return candidates.values.toList()
    }

    // Finds top-level balanced {...} / [...] blocks outside of string literals and parses each as JSON.
    private fun collectJsonFragments(
        source: String,
        addCandidate: (String?, String, Boolean, Long?) -> Boolean
    ): JsonFragmentCollectionResult {
        // Start index of the current top-level block, or -1 when no block is open.
        var start = -1
        var depth = 0
        var inString = false
        var escaped = false
        var fragmentCount = 0

        for (index in source.indices) {
            val character = source[index]
            // Inside a string, brackets are ignored and the escaped flag keeps \" from closing it,
            // so {"a":"}"} closes only at its last brace.
            if (inString) {
                when {
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
                continue
            }

            // A quote anywhere outside a string also opens one, so a stray quote in surrounding
            // HTML hides brackets until the next quote.
            when (character) {
                '"' -> inString = true
                '{', '[' -> {
                    // Opening and closing kinds are not paired and only depth is counted, so a
                    // block such as {] is cut out and then fails to parse.
                    if (depth == 0) start = index
                    depth += 1
                }
                '}', ']' -> {
                    // A closer with no open block is ignored instead of driving depth negative.
                    if (depth <= 0) continue
                    depth -= 1
                    if (depth != 0 || start < 0) continue
                    // Only outermost blocks are parsed. If the outer block is not valid JSON,
                    // nothing inside it is tried separately.
                    val parsed = parseJsonFragment(source.substring(start, index + 1), addCandidate)
                    if (parsed.parsed) fragmentCount += 1
                    if (parsed.stopped) return JsonFragmentCollectionResult(fragmentCount, stopped = true)
                    start = -1
                }
            }
        }

        return JsonFragmentCollectionResult(fragmentCount, stopped = false)
    }

    /**
     * Invalid JSON yields parsed=false, so it adds nothing to fragmentCount and offers no URLs.
     */
    private fun parseJsonFragment(
        fragment: String,
        addCandidate: (String?, String, Boolean, Long?) -> Boolean
    ): JsonFragmentResult {
        val root = try {
            JsonParser(fragment).parse()
        } catch (error: JsonParseException) {
            return JsonFragmentResult(parsed = false, stopped = false)
        }

        return JsonFragmentResult(
            parsed = true,
            stopped = collectJsonValue(
                value = root,
                path = "html.json",
                insideFlvPullUrl = false,
                addCandidate = addCandidate
            )
        )
    }

    /**
     * Depth-first walk that builds paths such as html.json.a.b[0] and returns true as soon as
     * addCandidate reports an audio-only accept, which unwinds every level.
     */
    private fun collectJsonValue(
        value: Any?,
        path: String,
        insideFlvPullUrl: Boolean,
        addCandidate: (String?, String, Boolean, Long?) -> Boolean
    ): Boolean {
        when (value) {
            is Map<*, *> -> {
                for ((rawKey, child) in value) {
                    val key = rawKey as? String ?: continue
                    val childPath = "$path.$key"
                    // A stream_data string is first decoded as nested JSON. If that does not stop
                    // the scan, the usual checks below still run for the same key.
                    if (
                        key.equals("stream_data", ignoreCase = true) && child is String &&
                        parseEmbeddedStreamData(child, childPath, value, addCandidate)
                    ) {
                        return true
                    }

                    // A string is offered when its key matches or when any ancestor key was
                    // flv_pull_url. Its audio-only flag comes from the path components, not from
                    // the URL.
                    if (
                        child is String &&
                        (key.contains("", ignoreCase = true) || insideFlvPullUrl) &&
                        addCandidate(child, childPath, isAudioPath(childPath), null)
                    ) {
                        return true
                    }

                    if (
                        collectJsonValue(
                            value = child,
                            path = childPath,
                            insideFlvPullUrl = insideFlvPullUrl || key.equals("flv_pull_url", ignoreCase = true),
                            addCandidate = addCandidate
                        )
                    ) {
                        return true
                    }
                }
            }
            is List<*> -> {
                for (index in value.indices) {
                    if (
                        collectJsonValue(
                            value = value[index],
                            path = "$path[$index]",
                            insideFlvPullUrl = insideFlvPullUrl,
                            addCandidate = addCandidate
                        )
                    ) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Tries the audio URL under data first, then the video URL for the lowest enabled quality,
     * then a generic walk of the decoded object. Input that is not a JSON object returns false.
     */
    private fun parseEmbeddedStreamData(
        encoded: String,
        path: String,
        outerValue: Map<*, *>,
        addCandidate: (String?, String, Boolean, Long?) -> Boolean
    ): Boolean {
        val embedded = try {
            JsonParser(encoded).parse() as? Map<*, *>
        } catch (error: JsonParseException) {
            null
        } ?: return false

        val data = mapValue(embedded, "data") as? Map<*, *>
        if (data != null) {
            val audioFlv = flvUrl(mapValue(data, ""))
            if (audioFlv != null && addCandidate(audioFlv, "$path.data.ao.main.flv", true, null)) {
                return true
            }

            // Quality entries come from outerValue, the object that holds stream_data, not from
            // the decoded data. For example, qualities hd at 2000 and sd at 800, both with disable
            // 0, select sd, and the URL is looked up under data.sd.main.
            val lowestEnabled = findLowestEnabledQuality(outerValue)
            if (lowestEnabled != null) {
                val videoFlv = flvUrl(mapValue(data, lowestEnabled.key))
                if (
                    videoFlv != null &&
                    addCandidate(videoFlv, "$path.data.${lowestEnabled.key}" + "", false, lowestEnabled.bitrate)
                ) {
                    return true
                }
            }
        }

        // The generic walk can offer URLs already added above; deduplication in addCandidate
        // absorbs them.
        return collectJsonValue(embedded, path, insideFlvPullUrl = false, addCandidate = addCandidate)
    }

    /**
     * Key lookup ignores case and returns the first matching entry in map order; a non-map value
     * gives null.
     */
    private fun mapValue(value: Any?, key: String): Any? {
        return (value as? Map<*, *>)?.entries?.firstOrNull {
            (it.key as? String)?.equals(key, ignoreCase = true) == true
        }?.value
    }

    private fun flvUrl(value: Any?): String? {
        return mapValue(mapValue(value, "main"), "") as? String
    }

    /**
     * On equal bitrates minByOrNull keeps the first one found in traversal order.
     */
    private fun findLowestEnabledQuality(value: Any?): QualitySelection? {
        val selections = mutableListOf<QualitySelection>()
        collectQualitySelections(value, selections)
        return selections.minByOrNull { it.bitrate }
    }

    /**
     * Gathers entries from every qualities list anywhere in the tree, because every map value is
     * also walked recursively.
     */
    private fun collectQualitySelections(value: Any?, selections: MutableList<QualitySelection>) {
        when (value) {
            is Map<*, *> -> {
                val qualities = mapValue(value, "qualities")
                if (qualities is List<*>) {
                    for (item in qualities) {
                        val quality = item as? Map<*, *> ?: continue
                        val disabled = numberValue(mapValue(quality, "disable"))
                        // disable must equal 0 as a number or numeric string; a missing or
                        // non-numeric disable gives null, so the entry is skipped.
                        if (disabled != 0L) continue
                        val key = mapValue(quality, "sdk_key") as? String ?: continue
                        val bitrate = numberValue(mapValue(quality, "v_bit_rate")) ?: continue
                        selections += QualitySelection(key, bitrate)
                    }
                }
                value.values.forEach { collectQualitySelections(it, selections) }
            }
            is List<*> -> value.forEach { collectQualitySelections(it, selections) }
        }
    }

    /**
     * Numbers are truncated by toLong, while a string such as "1.5" fails toLongOrNull and gives
     * null.
     */
    private fun numberValue(value: Any?): Long? {
        return when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    /**
     * Replacements run in sequence, so text produced by an earlier step can be matched by a later
     * one.
     */
    private fun normalizeMarkup(value: String): String {
        return value
            .replace("\\/", "/")
            .replace("", "/", ignoreCase = true)
            .replace("", ":", ignoreCase = true)
            .replace("", "?", ignoreCase = true)
            .replace("", "&", ignoreCase = true)
            .replace("", "=", ignoreCase = true)
            .replace("", "&", ignoreCase = true)
            .replace("", "&", ignoreCase = true)
            .replace("&#38;", "&", ignoreCase = true)
            .replace("&quot;", "\"", ignoreCase = true)
            .replace("", "\"", ignoreCase = true)
            .replace("&#34;", "\"", ignoreCase = true)
    }

    /**
     * Used only for the page title; candidate URLs go through normalizeMarkup instead.
     */
    private fun decodeHtmlEntities(value: String): String {
        return value
            .replace("", " ", ignoreCase = true)
            .replace("", "&", ignoreCase = true)
            .replace("", "<", ignoreCase = true)
            .replace("", ">", ignoreCase = true)
            .replace("&quot;", "\"", ignoreCase = true)
            .replace("&#39;", "'", ignoreCase = true)
            .replace("", "'", ignoreCase = true)
    }

    private fun isAudioPath(path: String): Boolean {
        return path.split(*charArrayOf()).any { component ->
            component.equals("", ignoreCase = true) || component.equals("only_audio", ignoreCase = true)
        }
    }

    /**
     * stopped means an audio-only candidate was accepted and the caller must stop scanning;
     * fragmentCount counts only blocks that parsed.
     */
    private data class JsonFragmentCollectionResult(
        val fragmentCount: Int,
        val stopped: Boolean
    )

    private data class JsonFragmentResult(
        val parsed: Boolean,
        val stopped: Boolean
    )

    private data class QualitySelection(
        val key: String,
        val bitrate: Long
    )

    /**
     * Carries no message, so every parse failure looks the same to the two places that catch it.
     */
    private class JsonParseException : Exception()

    /**
     * The parser is meant for one use: index is a cursor shared by all methods, each reading from
     * it onward, and it is never reset.
     */
    private class JsonParser(private val source: String) {
        private var index = 0

        /**
         * Any text after the value other than whitespace fails, so "{} x" throws and a fragment
         * must be exactly one JSON value.
         */
        fun parse(): Any? {
            val value = parseValue()
            skipWhitespace()
            if (index != source.length) throw JsonParseException()
            return value
        }

        /**
         * Dispatches on the first character, so values that open with '+' or '.' are rejected.
         */
        private fun parseValue(): Any? {
            skipWhitespace()
            if (index >= source.length) throw JsonParseException()
            return when (source[index]) {
                '{' -> parseObject()
                '[' -> parseArray()
                '"' -> parseString()
                't' -> parseLiteral("true", true)
                'f' -> parseLiteral("false", false)
                'n' -> parseLiteral("null", null)
                '-', in '0'..'9' -> parseNumber()
                else -> throw JsonParseException()
            }
        }

        /**
         * A repeated key overwrites the earlier value but keeps that key's first position. A
         * trailing comma fails, because parseString then expects a quote.
         */
        private fun parseObject(): Map<String, Any?> {
            expect('{')
            skipWhitespace()
            val result = linkedMapOf<String, Any?>()
            if (consume('}')) return result
            while (true) {
                skipWhitespace()
                val key = parseString()
                skipWhitespace()
                expect(':')
                result[key] = parseValue()
                skipWhitespace()
                if (consume('}')) return result
                expect(',')
            }
        }

        private fun parseArray(): List<Any?> {
            expect('[')
            skipWhitespace()
            val result = mutableListOf<Any?>()
            if (consume(']')) return result
            while (true) {
                result += parseValue()
                skipWhitespace()
                if (consume(']')) return result
                expect(',')
            }
        }

        /**
         * Raw control characters below 0x20 are rejected, so literal newlines must be escaped.
         */
        private fun parseString(): String {
            expect('"')
            val result = StringBuilder()
            while (index < source.length) {
                val character = source[index++]
                if (character == '"') return result.toString()
                if (character != '\\') {
                    if (character.code < 0x20) throw JsonParseException()
                    result.append(character)
                    continue
                }

                if (index >= source.length) throw JsonParseException()
                when (val escaped = source[index++]) {
                    '"', '\\', '/' -> result.append(escaped)
                    'b' -> result.append('\b')
                    'f' -> result.append('\u000C')
                    'n' -> result.append('\n')
                    'r' -> result.append('\r')
                    't' -> result.append('\t')
                    'u' -> result.append(parseUnicodeEscape())
                    else -> throw JsonParseException()
                }
            }
            throw JsonParseException()
        }

        /**
         * Each escape yields one UTF-16 unit, so a surrogate pair arrives as two escapes appended
         * one after the other.
         */
        private fun parseUnicodeEscape(): Char {
            if (index + 4 > source.length) throw JsonParseException()
            val value = source.substring(index, index + 4).toIntOrNull(16) ?: throw JsonParseException()
            index += 4
            return value.toChar()
        }

        /**
         * Only the prefix is checked; in "trueX" the X is left for the caller to reject.
         */
        private fun parseLiteral(literal: String, value: Any?): Any? {
            if (!source.startsWith(literal, index)) throw JsonParseException()
            index += literal.length
            return value
        }

        /**
         * A leading zero followed by a digit, as in "01", is rejected. A fraction or exponent
         * makes a Double, so "1e3" gives 1000.0; other values become a Long, and integers outside
         * the Long range throw.
         */
        private fun parseNumber(): Number {
            val start = index
            consume('-')
            if (consume('0')) {
                if (index < source.length && source[index].isDigit()) throw JsonParseException()
            } else {
                consumeDigits()
            }

            var decimal = false
            if (consume('.')) {
                decimal = true
                if (!consumeDigits()) throw JsonParseException()
            }

            if (index < source.length && (source[index] == 'e' || source[index] == 'E')) {
                decimal = true
                index += 1
                consume('-')
                consume('+')
                if (!consumeDigits()) throw JsonParseException()
            }

            val literal = source.substring(start, index)
            return if (decimal) {
                literal.toDoubleOrNull() ?: throw JsonParseException()
            } else {
                literal.toLongOrNull() ?: throw JsonParseException()
            }
        }

        /**
         * Reports whether at least one digit was read, which lets callers insist on digits after
         * '.' or 'e'.
         */
        private fun consumeDigits(): Boolean {
            val start = index
            while (index < source.length && source[index].isDigit()) index += 1
            return index > start
        }

        private fun skipWhitespace() {
            while (index < source.length && source[index].isWhitespace()) index += 1
        }

        private fun expect(character: Char) {
            if (index >= source.length || source[index] != character) throw JsonParseException()
            index += 1
        }

        /**
         * Optional counterpart of expect: returns false instead of throwing when the character is
         * absent.
         */
        private fun consume(character: Char): Boolean {
            if (index >= source.length || source[index] != character) return false
            index += 1
            return true
        }
    }
}
