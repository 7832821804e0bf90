/*
 * Finds FLV stream URLs for a numeric live ID by calling the MTOP live-detail endpoint twice: a
 * handshake signed with an empty token yields the _m_h5_tk cookies, then a request signed with the
 * token from that cookie fetches the room detail. parseDetail unwraps JSONP, maps the ret field to
 * a failure category, requires room and stream status "1", then gathers every ".flv" string from
 * the data object and keeps those FlvRequestPolicy accepts. discover allows the whole exchange to
 * repeat once when the detail reply is classified AUTH_REQUIRED. Failures come back as a
 * TaobaoDiscoveryResult, not as exceptions.
 */
package com.ralneria.android.discovery

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Redirects are not followed, so a 3xx reply comes back with its own status and Set-Cookie
 * headers; clockMillis supplies every t timestamp that is signed and sent.
 */
class TaobaoLiveClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .build(),
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
) {
    // Only entry point; it allows one repeat of the handshake when the token is rejected.
    fun discover(
        liveId: String,
        onLog: (String) -> Unit = {},
    ): TaobaoDiscoveryResult = discoverInternal(liveId, onLog, allowRehandshake = true)

    private fun discoverInternal(
        liveId: String,
        onLog: (String) -> Unit,
        allowRehandshake: Boolean,
    ): TaobaoDiscoveryResult {
        // The whole ID must be digits, checked before any network call: "12a" and "" both return
        // PARSE_FAILED.
        if (!liveId.matches(Regex("[0-9]+"))) {
            return TaobaoDiscoveryResult(
                failureCategory = FailureCategory.PARSE_FAILED,
                failure = "liveId 非数字",
            )
        }
        val handshakeTime = clockMillis().toString()
        // The same data string is sent and signed in both requests.
        val data = detailData(liveId)
        // First request only obtains the _m_h5_tk token cookie; the signature uses an empty token.
        val handshake = request(token = "", timestamp = handshakeTime, data = data, cookieHeader = null)
            ?: return TaobaoDiscoveryResult(
                failureCategory = FailureCategory.NETWORK,
                failure = "MTOP 握手失败",
            )
        onLog("淘宝 MTOP 握手响应：HTTP=${handshake.status}")
        // The token is the cookie value up to its first underscore, so "abc_999" gives "abc" and a
        // value without one is used whole; a missing cookie yields AUTH_REQUIRED whatever the HTTP
        // status was.
        val token = handshake.cookies.firstOrNull { it.name == "_m_h5_tk" }?.value?.substringBefore('_')
            ?: return classify(handshake.body, FailureCategory.AUTH_REQUIRED, "MTOP 握手未返回 _m_h5_tk")
        // Only the two token cookies are forwarded, joined as "name=value; name=value".
        val cookie = handshake.cookies.filter { it.name == "_m_h5_tk" || it.name == "_m_h5_tk_enc" }
            .joinToString("; ") { "${it.name}=${it.value}" }
        onLog("淘宝 MTOP 握手完成：cookie 已获取（值已脱敏）")
        // A fresh clock read, so the detail request carries its own t rather than the handshake's.
        val detail = request(token, clockMillis().toString(), data, cookie)
            ?: return TaobaoDiscoveryResult(
                failureCategory = FailureCategory.NETWORK,
                failure = "MTOP 详情请求失败",
            )
        onLog("淘宝 MTOP 详情响应：HTTP=${detail.status}")
        val parsed = parseDetail(detail.body, onLog)
        // parseDetail builds candidates with empty headers; referer and user-agent are attached to
        // every candidate here.
        val candidates = parsed.candidates.map { candidate ->
            candidate.copy(
                headers = FlvRequestPolicy.filterHeaders(
                    mapOf("referer" to "https://tbzb.taobao.com/", "user-agent" to USER_AGENT),
                ),
            )
        }
        val result = parsed.copy(candidates = candidates)
        // The recursive call passes false, so there are at most two passes and four HTTP requests;
        // AUTH_REQUIRED from the second pass is returned as is, and other categories never retry.
        if (allowRehandshake && result.failureCategory == FailureCategory.AUTH_REQUIRED) {
            onLog("淘宝 MTOP token 已失效，进行一次受限重新握手")
            return discoverInternal(liveId, onLog, allowRehandshake = false)
        }
        return result
    }

    // Returns null only when the call throws; an error status such as 403 still yields
    // ResponseData.
    private fun request(token: String, timestamp: String, data: String, cookieHeader: String?): ResponseData? {
        val sign = TaobaoMtopSigner.sign(token, timestamp, data)
        // HttpUrl percent-encodes query values, so the JSON in data travels encoded while the
        // signature is computed over the raw string.
        val url = HttpUrl.Builder()
            .scheme("https")
            .host("h5api.m.taobao.com")
            .encodedPath("/h5/mtop.roomstudio.live.detail.get/1.0/")
            .addQueryParameter("jsv", "2.7.2")
            .addQueryParameter("appKey", "YOUR_MTOP_APP_KEY")
            .addQueryParameter("t", timestamp)
            .addQueryParameter("sign", sign)
            .addQueryParameter("api", "mtop.roomstudio.live.detail.get")
            .addQueryParameter("v", "1.0")
            .addQueryParameter("type", "json")
            .addQueryParameter("dataType", "json")
            .addQueryParameter("data", data)
            .build()
        val builder = Request.Builder().url(url).get()
        builder.header("User-Agent", USER_AGENT)
        builder.header("Referer", "https://tbzb.taobao.com/")
        builder.header("Accept", "application/json, text/plain, */*")
        // Null or blank cookies add no header, which is the handshake case.
        cookieHeader?.takeIf { it.isNotBlank() }?.let { builder.header("Cookie", it) }
        return runCatching {
            // use closes the response after the body has been read in full; Set-Cookie lines are
            // narrowed to token cookies by parseCookie.
            client.newCall(builder.build()).execute().use { response ->
                ResponseData(
                    body = response.body?.string().orEmpty(),
                    cookies = response.headers("Set-Cookie").mapNotNull(Companion::parseCookie),
                    status = response.code,
                )
            }
        }.getOrNull()
    }

    private fun parseDetail(body: String, onLog: (String) -> Unit): TaobaoDiscoveryResult {
        // Example: 'cb({"a":1});' becomes '{"a":1});' after the first '(' and '{"a":1}' before the
        // last ')'; with no '(' the text is kept whole.
        val text = body.trim()
        // Unwrap a JSONP callback like "mtopjsonp1({...})" when the body is not plain JSON.
        val jsonText = if (text.startsWith("{") || text.startsWith("[")) text else text.substringAfter('(', text)
            .substringBeforeLast(')', text)
            .trim()
        val root = runCatching { Json.parseToJsonElement(jsonText) }.getOrNull()
            ?: return classify(body, FailureCategory.PARSE_FAILED, "MTOP 响应不是 JSON")
        // findStrings descends only through nested objects, and an array value of ret is flattened
        // so its first string is checked; with no ret at all, parsing continues.
        val ret = findStrings(root, "ret").firstOrNull()
        if (ret != null && !ret.contains("SUCCESS", ignoreCase = true)) {
            // Order matters: "FAIL::token expired" maps to AUTH_REQUIRED, which triggers the
            // rehandshake, even if it also mentions a limit.
            val category = when {
                ret.contains("login", ignoreCase = true) || ret.contains("token", ignoreCase = true) ->
                    FailureCategory.AUTH_REQUIRED
                ret.contains("limit", ignoreCase = true) || ret.contains("频繁", ignoreCase = true) ->
                    FailureCategory.RATE_LIMITED
                else -> FailureCategory.PARSE_FAILED
            }
            return TaobaoDiscoveryResult(failureCategory = category, failure = ret)
        }
        // The "data" field may itself be a JSON-encoded string.
        val data = root.asObject()?.entries
            ?.firstOrNull { (key, _) -> key.equals("data", ignoreCase = true) }
            ?.value
            ?.let { value ->
                if (value is JsonPrimitive && value.isString) {
                    // Only a top-level key named data is used; a string that fails to parse
                    // becomes null and is reported as a missing data object.
                    runCatching { Json.parseToJsonElement(value.content) }.getOrNull()
                } else {
                    value
                }
            } as? JsonObject
            ?: return classify(body, FailureCategory.PARSE_FAILED, "MTOP 响应缺少有效 data 对象")
        // readString takes the first key matching either spelling; a JSON null reads as the text
        // "null".
        val topRoomStatus = data.readString("roomStatus", "room_status")
        val topStreamStatus = data.readString("streamStatus", "stream_status")
        onLog("淘宝详情 data 顶层状态：roomStatus=${topRoomStatus ?: "unknown"} streamStatus=${topStreamStatus ?: "unknown"}")
        // Both statuses must be exactly "1": "1" and "0" gives OFFLINE, while "1" and a missing
        // stream status gives PARSE_FAILED.
        if (topRoomStatus != "1" || topStreamStatus != "1") {
            return TaobaoDiscoveryResult(
                roomStatus = topRoomStatus,
                streamStatus = topStreamStatus,
                failureCategory = if (topRoomStatus == "0" || topStreamStatus == "0") FailureCategory.OFFLINE else FailureCategory.PARSE_FAILED,
                failure = "淘宝直播状态不可播放",
            )
        }
        val supportUrls = mutableListOf<String>()
        collectUrlValues(data, supportUrls)
        // Duplicates are removed by raw string before validation; URLs without a normalized form
        // or not allowed are dropped silently, and each kept one is marked VERIFIED.
        val candidates = supportUrls.distinct().mapNotNull { raw ->
            val validation = FlvRequestPolicy.validateFlv(raw, LivePlatform.TAOBAO)
            val url = validation.normalizedUrl ?: return@mapNotNull null
            if (!validation.allowed) return@mapNotNull null
            FlvCandidate(
                url = url,
                headers = emptyMap(),
                selectionPath = "taobao.detail",
                trust = CandidateTrust.VERIFIED,
                platform = LivePlatform.TAOBAO,
            )
        }
        onLog(
            "淘宝详情解析完成：roomStatus=${topRoomStatus ?: "unknown"} " +
                "streamStatus=${topStreamStatus ?: "unknown"} flv=${candidates.size}",
        )
        // No URL survived, so the statuses are returned with an empty list and a failure.
        if (candidates.isEmpty()) {
            val category = when {
                topRoomStatus == "0" || topStreamStatus == "0" ||
                    topRoomStatus.equals("offline", ignoreCase = true) ||
                    topStreamStatus.equals("offline", ignoreCase = true) ->
                    FailureCategory.OFFLINE
                else -> FailureCategory.PARSE_FAILED
            }
            return TaobaoDiscoveryResult(candidates, topRoomStatus, topStreamStatus, category, "未发现 FLV")
        }
        return TaobaoDiscoveryResult(candidates = candidates, roomStatus = topRoomStatus, streamStatus = topStreamStatus)
    }

    // liveId is inserted without escaping and relies on the digit check in discoverInternal.
    private fun detailData(liveId: String): String =
        """{"liveId":"$liveId","productType":"live","liveSource":"source_pc_live","entryLiveSource":"source_pc_live","useLiveFandom":false}"""

    // Every string anywhere in the tree that contains ".flv", ignoring case, is appended in
    // traversal order whatever its key, and duplicates are kept.
    private fun collectUrlValues(element: JsonElement, values: MutableList<String>) {
        when (element) {
            is JsonObject -> element.forEach { (key, value) ->
                when {
                    key.equals("liveUrl", true) || key.equals("liveUrlList", true) ||
                        key.equals("flvUrl", true) || key.equals("url", true) ->
                        collectUrlValues(value, values)
                    else -> collectUrlValues(value, values)
                }
            }
            is JsonArray -> element.forEach { collectUrlValues(it, values) }
            is JsonPrimitive -> if (element.isString && element.content.contains(".flv", true)) {
                values += element.content
            }
        }
    }

    // Collects values of every matching key at any depth of nested objects; objects inside arrays
    // are not searched.
    private fun findStrings(element: JsonElement, vararg names: String): List<String> {
        val found = mutableListOf<String>()
        fun walk(current: JsonElement) {
            val obj = current.asObject() ?: return
            obj.forEach { (key, value) ->
                if (names.any { it.equals(key, ignoreCase = true) }) found += value.stringValues()
                walk(value)
            }
        }
        walk(element)
        return found
    }

    // Arrays are flattened recursively; objects contribute nothing because asString returns null
    // for them.
    private fun JsonElement.stringValues(): List<String> =
        when (this) {
            is JsonArray -> flatMap { it.stringValues() }
            else -> listOfNotNull(asString())
        }

    private fun JsonObject.readString(vararg names: String): String? =
        entries.firstOrNull { (key, _) -> names.any { key.equals(it, ignoreCase = true) } }
            ?.value
            ?.asString()

    // Builds a failure result from the category and reason alone.
    private fun classify(body: String, category: FailureCategory, reason: String): TaobaoDiscoveryResult {
        return TaobaoDiscoveryResult(failureCategory = category, failure = reason)
    }

    private fun JsonElement.asObject(): JsonObject? = this as? JsonObject

    // jsonPrimitive throws for objects and arrays; runCatching turns that into null.
    private fun JsonElement.asString(): String? =
        runCatching { jsonPrimitive.content }.getOrNull()

    private data class Cookie(val name: String, val value: String)
    private data class ResponseData(val body: String, val cookies: List<Cookie>, val status: Int)

    // Runs parseDetail with a logger that discards messages.
    internal fun parseDetailForTest(body: String): TaobaoDiscoveryResult = parseDetail(body) {}

    // Returns "name=value" for a kept token cookie, otherwise null.
    internal fun parseCookieForTest(header: String): String? =
        parseCookie(header)?.let { "${it.name}=${it.value}" }

    private companion object {
        const val USER_AGENT = "Mozilla/5.0"

        // Keeps only the MTOP token cookies from a Set-Cookie header.
        fun parseCookie(header: String): Cookie? {
            // Example: "_m_h5_tk=ab_12; Path=/" gives the pair "_m_h5_tk=ab_12", name "_m_h5_tk"
            // and value "ab_12".
            val pair = header.substringBefore(';')
            val index = pair.indexOf('=')
            // Rejects a pair with no '=' (index -1) or an empty name (index 0).
            if (index <= 0) return null
            val name = pair.substring(0, index).trim()
            if (name != "_m_h5_tk" && name != "_m_h5_tk_enc") return null
            return Cookie(name, pair.substring(index + 1).trim())
        }
    }
}
