/*
 * Runs a single MockWebServer whose dispatcher looks up handlers by method and path and records
 * every request except health checks. On first use it points the app at itself through a system
 * property. Tests call reset, register handlers with on and build replies with json, then inspect
 * requests or requestsTo.
 */
package com.ralneria.android

import com.ralneria.android.promotion.HostedServiceConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * One MockWebServer for the whole run, since the app's endpoint choice is a process-wide
 * singleton. Tests register answers by "METHOD path"; unknown paths answer 404.
 */
object TestServer {
    /**
     * Concurrent collections are used because MockWebServer dispatches on its own threads while
     * tests read and register from the test thread.
     */
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                // Health checks are left out so that request counts in tests see only the app's
                // own calls.
                if (path != "/health") requests += request
                val handler = routes["${request.method} $path"] ?: return MockResponse().setResponseCode(404)
                return handler(request)
            }
        }
        start()
    }

    /**
     * Runs after server is built, since properties and init blocks run in declaration order.
     */
    init {
        System.setProperty(HostedServiceConfig.SERVER_URL_PROPERTY, server.url("/").toString())
    }

    fun reset() {
        routes.clear()
        requests.clear()
        on("GET", "/health") { json("""{"status":"Healthy"}""") }
    }

    fun on(method: String, path: String, handler: (RecordedRequest) -> MockResponse) {
        // A later registration for the same method and path replaces the earlier handler.
        routes["$method $path"] = handler
    }

    fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    fun url(path: String) = server.url(path)

    /**
     * Matches encodedPath only, so requests to one path with different query strings all count.
     */
    fun requestsTo(path: String): List<RecordedRequest> = requests.filter { it.requestUrl!!.encodedPath == path }
}
