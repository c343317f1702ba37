/*
 * Serves one canned JSON body from a loopback HttpServer and points AccessLabClient at it, so each
 * access call parses exactly the reply the test has just written. The helper access writes the
 * shared reply, calls the client with a fixed session for user-1, and returns either the parsed
 * reason or the exception's code, so one assertion covers both outcomes. The test changes the
 * version, the user and the allowed flag one at a time.
 */
package com.ixtario.app.access

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The access check's envelope rules, against canned replies on a loopback port: only a reply in
 * the lab API version, for the signed-in user, is taken; an "allowed" one needs its deadlines.
 */
@RunWith(RobolectricTestRunner::class)
class AccessLabClientEnvelopeTest {
    /**
     * Written by access before each call and read by the handler on every request.
     */
    private var reply = ""
    /**
     * Port 0 lets the system pick a free port, which the client reads back through
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = reply.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Only the path of the URL the client builds is kept, so every request lands on this server
     * whatever host and scheme the client chose.
     */
    private val client = AccessLabClient(connect = { url ->
        URL("http://127.0.0.1:${server.address.port}${url.path}").openConnection() as HttpURLConnection
    })
    private val session = LabSession("token", "refresh", "user-1", "patient", Instant.now().plusSeconds(3_600))

    @After
    fun stop() = server.stop(0)

    private fun access(version: String, userId: String, allowed: Boolean, reason: String): String {
        reply = """{"api_version":"$version","data":{"user_id":"$userId","app_id":"motion",""" +
            """"allowed":$allowed,"reason":"$reason"}}"""
        return try {
            client.access(session).reason
        } catch (exception: AccessLabException) {
            exception.code
        }
    }

    @Test
    fun accessRepliesOutsideTheRulesAreRejected() {
        val lab = "motion-access/1.0.0-lab.1"
        assertEquals("no_entitlement", access(lab, "user-1", false, "no_entitlement"))
        assertEquals("invalid_response", access("motion-access/2.0.0", "user-1", false, "no_entitlement"))
        assertEquals("invalid_response", access(lab, "user-2", false, "no_entitlement"))
        // An allowed reply with no deadline fields in its data is refused with invalid_response.
        assertEquals("invalid_response", access(lab, "user-1", true, "allowed"))
    }
}
