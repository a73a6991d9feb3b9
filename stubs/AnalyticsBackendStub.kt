/*
 * Stand-in for the analytics backend, which can't be had here. It serves
 * POST /v2/ssp/analytics-event on 127.0.0.1 through okhttp's MockWebServer, answers in the shape
 * of AnalyticsEventResponseDto and keeps each request it received, for a caller to read or print.
 */
package com.melvivia.stubs

import java.net.InetAddress
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject

class AnalyticsBackendStub {

    /** One request as the backend received it. */
    class Received(val path: String?, val origin: String?, val sdkVersion: String?, val body: JSONObject) {
        val type: String get() = body.getString("type")

        override fun toString() =
            "POST $path\nOrigin: $origin\nSDK-Version: $sdkVersion\n${body.toString(2)}"
    }

    private val received = Collections.synchronizedList(mutableListOf<Received>())

    /** While set, each request is read and its connection dropped unanswered, as when the device is offline. */
    @Volatile
    var offline = false

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (offline) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                if (request.method != "POST" || request.path != EVENT_PATH) return MockResponse().setResponseCode(404)
                received += Received(
                    request.path,
                    request.getHeader("Origin"),
                    request.getHeader("SDK-Version"),
                    JSONObject(request.body.readUtf8())
                )
                return MockResponse().setBody("""{"success":true,"message":"event received"}""")
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The address to give the SDK as adgeist.baseUrl. */
    val baseUrl: String = server.url("/").toString()

    fun clear() = received.clear()

    /**
     * Waits until [count] requests have arrived or [timeoutMillis] has passed, calling [whileWaiting]
     * meanwhile, and returns what arrived.
     */
    fun awaitEvents(count: Int, timeoutMillis: Long = 10_000, whileWaiting: () -> Unit = {}): List<Received> {
        val end = System.currentTimeMillis() + timeoutMillis
        while (received.size < count && System.currentTimeMillis() < end) {
            whileWaiting()
            Thread.sleep(20)
        }
        return synchronized(received) { received.toList() }
    }

    private companion object {
        const val EVENT_PATH = "/v2/ssp/analytics-event"
    }
}
