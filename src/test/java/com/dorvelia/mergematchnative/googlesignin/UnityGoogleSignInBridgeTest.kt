/*
 * Tests the Google sign-in bridge under Robolectric: signIn() starts GoogleSignInActivity, which
 * the test builds from the recorded intent, and that screen starts an activity for result whose
 * answer the test feeds back. The bridge then replies for the request id with success, errorCode
 * and data fields.
 */
package com.dorvelia.mergematchnative.googlesignin

import android.app.Activity
import android.content.Intent
import com.dorvelia.mergematch.GameHarness.launch
import com.dorvelia.mergematch.GameHarness.replies
import com.dorvelia.mergematch.GameHarness.reply
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class UnityGoogleSignInBridgeTest {
    @Before
    fun start() {
        launch()
    }

    /**
     * Robolectric records started activities instead of running them, so the screen is built from
     * the next recorded intent; the controller is returned so a test can recreate the screen.
     */
    private fun signInScreen(requestId: String): ActivityController<GoogleSignInActivity> {
        UnityGoogleSignInBridge.signIn(requestId)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(GoogleSignInActivity::class.java, started).setup()
    }

    private fun answer(screen: GoogleSignInActivity, resultCode: Int, data: Intent?) {
        // Takes the request the screen started and hands it back with the given result code and
        // extras.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(request, resultCode, data)
    }

    private fun errorCode(requestId: String) = reply(requestId)["errorCode"].asString

    @Test
    fun signInAnswersWithThePickedAccountAndItsIdToken() {
        val screen = signInScreen("s1").get()
        // Peeking leaves the request queued for answer().
        val request = shadowOf(screen).peekNextStartedActivityForResult().intent
        assertEquals(screen.getString(com.dorvelia.mergematchnative.R.string.google_signin_web_client_id),
            request.getStringExtra("serverClientId"))
        answer(screen, Activity.RESULT_OK, Intent().putExtra("id", "1001").putExtra("idToken", "token-1")
            .putExtra("email", "ann@example.com").putExtra("displayName", "Ann"))

        val account = JsonParser.parseString(reply("s1")["data"].asString).asJsonObject
        assertEquals("1001", account["userId"].asString)
        assertEquals("token-1", account["idToken"].asString)
        assertEquals("ann@example.com", account["email"].asString)
        // familyName was not sent and comes back as an empty string.
        assertEquals("", account["familyName"].asString)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aCancelledOrIncompleteSignInFails() {
        answer(signInScreen("s2").get(), Activity.RESULT_CANCELED, null)
        assertEquals("CANCELLED", errorCode("s2"))
        // A result of OK that carries an id but no idToken is rejected as INVALID_RESPONSE.
        answer(signInScreen("s3").get(), Activity.RESULT_OK, Intent().putExtra("id", "1001"))
        assertEquals("INVALID_RESPONSE", errorCode("s3"))
    }

    @Test
    fun aSignInIsAnsweredOnceAndAnotherWaitsForIt() {
        val screen = signInScreen("s4").get()
        UnityGoogleSignInBridge.signIn("s4")
        UnityGoogleSignInBridge.signIn("s5")
        // Drains every recorded start until none is left, to show that no second sign-in screen
        // was opened.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        assertTrue(started.none { it.component?.className == GoogleSignInActivity::class.java.name })
        // A different request made while one is open is answered at once with IN_PROGRESS.
        assertEquals("IN_PROGRESS", errorCode("s5"))

        answer(screen, Activity.RESULT_CANCELED, null)
        // A back press after the result must not reply a second time for s4.
        screen.onBackPressed()
        assertEquals(1, replies("s4").size)
    }

    @Test
    fun aRecreatedSignInScreenReportsNoActivity() {
        val controller = signInScreen("s6")
        // Rebuilding the screen answers NO_ACTIVITY, and the rebuilt screen finishes itself.
        controller.recreate()
        assertEquals("NO_ACTIVITY", errorCode("s6"))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun signOutSucceeds() {
        UnityGoogleSignInBridge.signOut("o1")
        assertEquals("{}", reply("o1")["data"].asString)
    }
}
