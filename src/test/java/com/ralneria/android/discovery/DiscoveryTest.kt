/*
 * Covers link parsing, favourites and play history, the Taobao and page-fetch discovery clients,
 * short-link resolution, failure classification, the FLV request policy with log redaction, and
 * the discovery WebView. Network tests point real clients at the stub server. routedTo builds an
 * OkHttpClient whose interceptor sends every request to one stub path while keeping its query, and
 * redirects are turned off so each hop can be seen. The favourites and WebView tests poll with
 * waitUntil. The others call their subjects directly and assert on what is returned.
 */
package com.ralneria.android.discovery

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableLongStateOf
import com.ralneria.android.AppTest
import com.ralneria.android.DiscoveryWebView
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DiscoveryTest : AppTest() {
    @Test
    fun `the parser tells each kind of link apart`() {
        // The URL is cut out of the surrounding text, leaving out the words before it and the
        // full-width comma after it. The second field is null.
        assertEquals(
            LiveInput.DouyinPage("https://live.douyin.com/123456", null),
            LiveInputParser.parse("来看直播 https://live.douyin.com/123456，"),
        )
        assertTrue(LiveInputParser.parse("https://v.douyin.com/AbCd12/") is LiveInput.DouyinShortLink)
        assertTrue(LiveInputParser.parse("https://live.kuaishou.com/u/streamer") is LiveInput.KuaishouPage)
        // The FLV address rules are hidden in this build, so no direct address passes validation.
        assertTrue(LiveInputParser.parse("https://pull-flv.example.com/stage/stream.flv") is LiveInput.Unsupported)
        // A page on a host with no supported platform gives Unsupported with exactly this message.
        assertEquals(
            LiveInput.Unsupported("未找到受支持的直播页或合法 FLV 地址"),
            LiveInputParser.parse("https://example.com/live/1"),
        )
    }

    @Test
    fun `favourites are saved, renamed, removed and synced with the server`() {
        signIn()
        val url = "https://live.douyin.com/123456"
        server.on("POST", "/api/client/common-addresses") { request ->
            val body = request.body.readUtf8()
            // The name is taken from the request body and echoed back with the fixed id c1, so a
            // rename appears as a second POST carrying the new name.
            val name = Regex("\"name\":\"([^\"]*)\"").find(body)!!.groupValues[1]
            server.json("""{"id":"c1","name":"$name","url":"$url"}""")
        }
        server.on("DELETE", "/api/client/common-addresses/c1") { server.json("") }
        server.on("GET", "/api/client/common-addresses") {
            server.json("""[{"id":"c2","name":"服务端收藏","url":"https://live.kuaishou.com/u/a"}]""")
        }
        val model = DiscoveryViewModel(app)

        model.saveFavorite(url, "我的直播间")
        // The favourite is kept locally and gets the server id c1 once the POST answers.
        waitUntil { model.favorites.value.singleOrNull()?.id == "c1" }
        model.updateFavoriteTitle(url, "新名字")
        // Renaming sends another POST to the same route, and the test waits for that second
        // request before reading the title.
        waitUntil { server.requestsTo("/api/client/common-addresses").count { it.method == "POST" } == 2 }
        assertEquals("新名字", model.favorites.value.single().title)

        model.removeFavorite(url)
        // The removal is applied locally at once, before the DELETE for c1 is observed.
        assertTrue(model.favorites.value.isEmpty())
        waitUntil { server.requestsTo("/api/client/common-addresses/c1").isNotEmpty() }

        model.syncWithServer(true)
        // Syncing replaces the local list with the server's single entry, c2. A fresh
        // DiscoveryHistoryRepository reads that entry back, which shows it was persisted.
        waitUntil { !model.syncBusy.value && model.favorites.value.isNotEmpty() }
        assertEquals(listOf("服务端收藏"), model.favorites.value.map { it.title })
        assertEquals(listOf("服务端收藏"), DiscoveryHistoryRepository(app).favorites().map { it.title })
    }

    @Test
    fun `recent plays are recorded newest first and counted`() {
        val model = DiscoveryViewModel(app)

        model.recordPlayback("https://live.douyin.com/1", "甲")
        model.recordPlayback("https://live.kuaishou.com/u/b", "")
        // Playing the first URL again moves it to the front and raises its count to 2. The blank
        // title of the second URL falls back to its host.
        model.recordPlayback("https://live.douyin.com/1", "甲")

        assertEquals(listOf("https://live.douyin.com/1", "https://live.kuaishou.com/u/b"), model.recent.value.map { it.url })
        assertEquals(listOf(2, 1), model.recent.value.map { it.playCount })
        assertEquals("live.kuaishou.com", model.recent.value[1].title)
    }

    /**
     * Redirects are not followed, so a 3xx reply comes back to the caller as it is.
     */
    private fun routedTo(path: String): OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .addInterceptor { chain ->
            val original = chain.request().url
            // The query is kept while the path is replaced, so the data and sign parameters stay
            // readable in the recorded requests.
            val target = server.url(path).newBuilder().encodedQuery(original.encodedQuery).build()
            chain.proceed(chain.request().newBuilder().url(target).build())
        }
        .build()

    @Test
    fun `the Taobao client shakes hands for its token, signs the detail request and reads the room`() {
        server.on("GET", "/h5/detail") { request ->
            if (request.getHeader("Cookie") == null) {
                // A request without a cookie gets the token-empty failure, two token cookies, and
                // one unrelated cookie. The retry that carries a cookie gets the success reply
                // below.
                MockResponse().setResponseCode(200).addHeader("Set-Cookie", "_m_h5_tk=tok123_999; Path=/")
                    .addHeader("Set-Cookie", "_m_h5_tk_enc=enc456; Path=/").addHeader("Set-Cookie", "other=x")
                    .setBody("""{"ret":["FAIL_SYS_TOKEN_EMPTY::令牌为空"]}""")
            } else {
                server.json("""{"ret":["SUCCESS::调用成功"],"data":{"roomStatus":"0","streamStatus":"0"}}""")
            }
        }
        val logs = mutableListOf<String>()

        // The clock is fixed at 1700000000000, so the test can compute the same signature
        // independently.
        val result = TaobaoLiveClient(routedTo("/h5/detail"), clockMillis = { 1_700_000_000_000 }).discover("12345") { logs += it }

        // A successful reply with roomStatus 0 must be classed as OFFLINE.
        assertEquals(FailureCategory.OFFLINE, result.failureCategory)
        assertEquals("0", result.roomStatus)
        val detail = server.requestsTo("/h5/detail")[1]
        // Only the two token cookies are sent back, joined with "; ", and other=x is left out.
        assertEquals("_m_h5_tk=tok123_999; _m_h5_tk_enc=enc456", detail.getHeader("Cookie"))
        val data = detail.requestUrl!!.queryParameter("data")!!
        // The signature uses only the part of the token before the underscore (tok123), together
        // with the fixed time and the data parameter.
        assertEquals(TaobaoMtopSigner.sign("tok123", "1700000000000", data), detail.requestUrl!!.queryParameter("sign"))
        assertTrue(logs.any { it.contains("握手完成") })
    }

    @Test
    fun `Taobao detail answers map to failure categories`() {
        val client = TaobaoLiveClient()
        // An access-frequency failure in ret maps to RATE_LIMITED, and a body that cannot be
        // parsed as JSON maps to PARSE_FAILED.
        assertEquals(FailureCategory.RATE_LIMITED, client.parseDetailForTest("""{"ret":["FAIL_SYS_USER_VALIDATE::访问频繁"]}""").failureCategory)
        assertEquals(FailureCategory.PARSE_FAILED, client.parseDetailForTest("mtopjsonp1(not json)").failureCategory)
        // A data field that holds a JSON string instead of an object is also treated as a parse
        // failure.
        assertEquals(
            FailureCategory.PARSE_FAILED,
            client.parseDetailForTest("""{"data":"{\"roomStatus\":\"1\",\"streamStatus\":\"1\"}"}""").failureCategory,
        )
        // A cookie without the token name gives null, and a room id containing a letter gives
        // PARSE_FAILED.
        assertEquals(null, client.parseCookieForTest("session=abc"))
        assertEquals(FailureCategory.PARSE_FAILED, client.discover("12a").failureCategory)
    }

    @Test
    fun `page discovery fetches with the platform's headers and surfaces a refused page`() {
        server.on("GET", "/u/streamer") { server.json("<html><title>直播间</title></html>") }
        server.on("GET", "/u/blocked") { MockResponse().setResponseCode(403) }
        val page = server.url("/u/streamer").toString()

        // The page is HTML with no FLV address, so discoverHttp throws an IOException carrying
        // this message.
        val error = assertThrows(IOException::class.java) {
            PlatformDiscoveryCoordinator.discoverHttp(LivePlatform.KUAISHOU, page) {}
        }
        assertEquals("页面中没有可用 FLV", error.message)
        val request = server.requestsTo("/u/streamer").single()
        // The fetch must send the Kuaishou Referer even though the page is on the stub host.
        assertEquals("https://live.kuaishou.com/", request.getHeader("Referer"))

        // A 403 is returned as a result rather than thrown, classed AUTH_REQUIRED, with the status
        // mentioned in the failure text.
        val refused = HttpFlvDiscovery.fetch(server.url("/u/blocked").toString(), LivePlatform.KUAISHOU) {}
        assertEquals(403, refused.statusCode)
        assertEquals(FailureCategory.AUTH_REQUIRED, refused.failureCategory)
        assertTrue(refused.failure!!.contains("403"))
    }

    @Test
    fun `the short-link resolver stops at the first target outside Douyin`() {
        server.on("GET", "/s/abc") { MockResponse().setResponseCode(302).setHeader("Location", "/elsewhere") }

        val resolved = DouyinShortLinkResolver.resolve(server.url("/s/abc").toString(), OkHttpClient.Builder().followRedirects(false).build())

        // The redirect to /elsewhere counts as one hop and becomes finalUrl. It is not fetched,
        // because that target is outside Douyin.
        assertEquals(1, resolved.redirectCount)
        assertEquals(server.url("/elsewhere").toString(), resolved.finalUrl)
        assertTrue(server.requestsTo("/elsewhere").isEmpty())
    }

    @Test
    fun `failures are classified by status and by message`() {
        assertEquals(FailureCategory.AUTH_REQUIRED, FailureClassifier.fromHttpStatus(403))
        assertEquals(FailureCategory.RATE_LIMITED, FailureClassifier.fromHttpStatus(429))
        assertEquals(FailureCategory.OFFLINE, FailureClassifier.fromHttpStatus(410))
        assertEquals(FailureCategory.NETWORK, FailureClassifier.fromHttpStatus(null))
        // A 200 that reaches the classifier means the body was not usable, which gives
        // PARSE_FAILED.
        assertEquals(FailureCategory.PARSE_FAILED, FailureClassifier.fromHttpStatus(200))
        // The message mentions both 429 and login, and the result must be RATE_LIMITED rather than
        // AUTH_REQUIRED.
        assertEquals(FailureCategory.RATE_LIMITED, FailureClassifier.fromMessage("HTTP 429 login required"))
        assertEquals(FailureCategory.OFFLINE, FailureClassifier.fromMessage("主播已下播"))
        assertEquals(FailureCategory.UNKNOWN, FailureClassifier.fromMessage("???"))
    }

    @Test
    fun `a candidate the FLV rules refuse is never requested`() {
        val candidate = FlvCandidate(server.url("/stream.flv").toString(), emptyMap(), platform = LivePlatform.KUAISHOU)

        // The policy refuses the candidate, so the probe reports it unreachable without the server
        // receiving any request.
        val result = FlvCandidateProbe.probe(candidate)

        assertFalse(result.reachable)
        assertFalse(FlvRequestPolicy.probeRange(candidate))
        assertTrue(server.requestsTo("/stream.flv").isEmpty())
        // A value that does not parse as a URL is replaced entirely.
        assertEquals("REDACTED", DiagnosticLogFormatter.url("not a url"))
        // The cookie value is masked as a whole, while the referer keeps its host, path and
        // parameter names and masks only the query values.
        assertEquals("{cookie=REDACTED, referer=https://a.example/p?k=REDACTED}", DiagnosticLogFormatter.headers(mapOf("cookie" to "s=1", "referer" to "https://a.example/p?k=v")))
    }

    @Test
    fun `a new discovery session loads its page in a new WebView`() {
        // session is Compose state, so changing it recomposes DiscoveryWebView with a new session
        // id and page URL.
        val session = mutableLongStateOf(1L)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent {
            DiscoveryWebView(
                sessionId = session.longValue,
                pageUrl = "https://live.douyin.com/${session.longValue}",
                onFlvRequest = { _, _, _ -> },
                onPageHtml = { _, _, _, _ -> },
                onLog = { _, _ -> },
                onError = { _, _ -> },
            )
        }
        // Walks the view tree recursively and collects every WebView under the given view.
        fun webViews(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
            else -> emptyList()
        }
        waitUntil { webViews(controller.get().window.decorView).isNotEmpty() }

        session.longValue = 2L
        // Gives the recomposition one pass before the view tree is inspected again.
        waitUntil { true }

        // After the change there must be exactly one WebView, and it must have loaded the session
        // 2 page.
        assertEquals("https://live.douyin.com/2", shadowOf(webViews(controller.get().window.decorView).single()).lastLoadedUrl)
        // Drives the activity through pause, stop and destroy so the WebView is torn down.
        controller.pause().stop().destroy()
    }
}
