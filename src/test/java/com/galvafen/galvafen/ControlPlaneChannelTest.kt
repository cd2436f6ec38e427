/*
 * Drives the control_plane channel through Dart against a MockWebServer, with Phone setting which
 * network the system reports. Each test gets a fresh activity and server; tearDown destroys the
 * one and shuts down the other. The tests show that requests are sent only while a validated
 * non-VPN network is present. Otherwise they fail without reaching the server.
 */
package com.galvafen.galvafen

import android.net.NetworkCapabilities
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class ControlPlaneChannelTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = Dart(controller.get().flutterEngine!!.dartExecutor.binaryMessenger)
    private val phone = Phone(controller.get().application)
    private val server = MockWebServer()

    @After
    fun tearDown() {
        controller.destroy()
        server.shutdown()
    }

    @Test
    fun requestsGoOutThroughThePhysicalNetwork() {
        phone.connectWifi()
        server.enqueue(MockResponse().setHeader("X-Reply", "yes").setBody("got"))
        server.enqueue(MockResponse().setResponseCode(201).setBody("created"))

        // OkHttp reads a ws: URL as http:, so this arrives as an ordinary GET /socket.
        val socketUrl = server.url("/socket").toString().replace("http:", "ws:")
        val get = dart.call("control_plane", "request", mapOf("url" to socketUrl, "headers" to mapOf("X-Token" to "t1"))).value as Map<*, *>
        assertEquals(200, get["statusCode"])
        assertEquals("got", get["body"])
        assertEquals("yes", (get["headers"] as Map<*, *>)["X-Reply"])
        assertTrue(get["elapsedMs"] as Long >= 0)
        val seenGet = server.takeRequest()
        assertEquals("GET /socket HTTP/1.1", seenGet.requestLine)
        assertEquals("t1", seenGet.getHeader("X-Token"))

        val post = dart.call(
            "control_plane", "request",
            mapOf("url" to server.url("/items").toString(), "method" to "post", "headers" to mapOf("Content-Type" to "text/plain"), "body" to "hello"),
        ).value as Map<*, *>
        assertEquals(201, post["statusCode"])
        assertEquals("created", post["body"])
        val seenPost = server.takeRequest()
        assertEquals("POST", seenPost.method)
        // Uses startsWith because the Content-Type that is sent may carry a charset after
        // text/plain.
        assertTrue(seenPost.getHeader("Content-Type")!!.startsWith("text/plain"))
        assertEquals("hello", seenPost.body.readUtf8())
    }

    @Test
    fun requestFailsWithoutUrlOrPhysicalNetwork() {
        assertEquals("INVALID_ARGUMENT", dart.call("control_plane", "request", mapOf("method" to "GET")).errorCode)

        val url = server.url("/").toString()
        val expected = mapOf("type" to "java.io.IOException", "message" to "No validated physical network available", "url" to url)
        // A VPN network does not count as physical, so the request fails just as it does with no
        // network at all. errorDetails carries the exception type, the message and the url.
        phone.connect(NetworkCapabilities.TRANSPORT_VPN)
        val overVpn = dart.call("control_plane", "request", mapOf("url" to url))
        assertEquals("CONTROL_PLANE_REQUEST_FAILED", overVpn.errorCode)
        assertEquals(expected, overVpn.errorDetails)
        phone.disconnect()
        assertEquals(expected, dart.call("control_plane", "request", mapOf("url" to url)).errorDetails)
        // Neither failed request reached the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun readinessFollowsThePhysicalNetwork() {
        phone.connectWifi()
        assertEquals(true, dart.call("control_plane", "isReady").value)
        phone.disconnect()
        assertEquals(false, dart.call("control_plane", "isReady").value)
    }

    @Test
    fun resetWaitsForANetworkThatTheListenerReports() {
        // With no network reported, the reset waits out its 300 ms and answers false.
        assertEquals(false, dart.call("control_plane", "resetOkHttpClient", mapOf("waitValidatedTimeoutMs" to 300)).value)
        // Not the active network: only the network callback can report it.
        val wifi = phone.connect(NetworkCapabilities.TRANSPORT_WIFI, ShadowNetwork.newInstance(200))
        // The longer wait lets the listener's report arrive. The reply true shows that the reset
        // saw that network.
        assertEquals(true, dart.call("control_plane", "resetOkHttpClient", mapOf("waitValidatedTimeoutMs" to 5000)).value)
        // Turning that same network into a VPN takes readiness away.
        phone.connect(NetworkCapabilities.TRANSPORT_VPN, wifi)
        assertEquals(false, dart.call("control_plane", "isReady").value)
    }
}
