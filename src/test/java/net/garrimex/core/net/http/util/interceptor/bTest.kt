/*
 * Checks the headers on requests sent to a MockWebServer through an OkHttp client with b() as
 * interceptor, for two settings of Config.o and e.b_3.
 */
package net.garrimex.core.net.http.util.interceptor

import net.garrimex.common.e
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import net.garrimex.common.b as Config

@RunWith(RobolectricTestRunner::class)
class bTest {
    @Test
    fun headersFollowTheFlagAndTheToken() {
        MockWebServer().use { server ->
            val client = OkHttpClient.Builder().addInterceptor(b()).build()
            // Queues an empty response, sends one GET to /init, closes the response and returns
            // the request the server saw.
            fun send() = server.enqueue(MockResponse()).also {
                client.newCall(Request.Builder().url(server.url("/init")).build()).execute().close()
            }.let { server.takeRequest() }

            Config.a = "app-7"
            Config.o = false
            e.b_3 = ""
            // With o false and an empty b_3, X-EV is 1.0 and neither authentication nor X-AV is
            // sent; sdkversion and appId are sent.
            val anonymous = send()
            assertEquals("1.0", anonymous.getHeader("X-EV"))
            assertNull(anonymous.getHeader("authentication"))
            assertNull(anonymous.getHeader("X-AV"))
            assertEquals("5.7.1", anonymous.getHeader("sdkversion"))
            assertEquals("app-7", anonymous.getHeader("appId"))

            Config.o = true
            e.b_3 = "token-9"
            // With o true and a token, X-EV is dropped, authentication is Bearer plus the token,
            // and X-AV is 1.0.
            val signedIn = send()
            assertNull(signedIn.getHeader("X-EV"))
            assertEquals("Bearer token-9", signedIn.getHeader("authentication"))
            assertEquals("1.0", signedIn.getHeader("X-AV"))
        }
    }
}
