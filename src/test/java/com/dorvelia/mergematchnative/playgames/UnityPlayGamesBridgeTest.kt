/*
 * Tests the Play Games bridge under Robolectric: each call takes a request id and gets a reply
 * with success, errorCode, errorMessage and data fields, where data is JSON text. Sign-in goes
 * through manualAuthenticate and idle(), after which achievements, Game Stats events and server
 * auth codes are accepted. PlayGamesStandIn keeps what reached it (unlocked achievements, step
 * counts, recorded and uploaded events) for the asserts. Game Stats events are written as JSON
 * text by event() and property().
 */
package com.dorvelia.mergematchnative.playgames

import com.dorvelia.mergematch.GameHarness.idle
import com.dorvelia.mergematch.GameHarness.launch
import com.dorvelia.mergematch.GameHarness.reply
import com.dorvelia.mergematch.UnityPlayerActivity
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.PlayGamesStandIn
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityPlayGamesBridgeTest {
    private lateinit var activity: UnityPlayerActivity

    @Before
    fun start() {
        activity = launch().get()
    }

    /**
     * Asserts success with the whole reply as the message, so a failure shows its errorCode, then
     * parses the data text.
     */
    private fun data(requestId: String): JsonObject = reply(requestId).let {
        assertTrue(it.toString(), it["success"].asBoolean)
        JsonParser.parseString(it["data"].asString).asJsonObject
    }

    private fun errorCode(requestId: String) = reply(requestId)["errorCode"].asString

    private fun signIn() {
        UnityPlayGamesBridge.manualAuthenticate("sign-in")
        idle()
    }

    /**
     * event("e") gives {"eventName":"e","properties":[]}; properties is raw JSON text placed
     * inside the brackets.
     */
    private fun event(name: String, properties: String = "") = """{"eventName":"$name","properties":[$properties]}"""

    /**
     * The default value is a LONG of 1, so property("score") gives
     * {"name":"score","valueType":"LONG","longValue":1}.
     */
    private fun property(name: String, value: String = """"valueType":"LONG","longValue":1""") = """{"name":"$name",$value}"""

    @Test
    fun manualAuthenticationSignsThePlayerIn() {
        UnityPlayGamesBridge.checkAuthentication("c1")
        idle()
        assertEquals("UNAUTHENTICATED", data("c1")["state"].asString)
        assertFalse(UnityPlayGamesBridge.isAuthenticated())
        // Without a cached player the info is the text null, not an empty string.
        assertEquals("null", UnityPlayGamesBridge.getCachedPlayerInfo())

        UnityPlayGamesBridge.manualAuthenticate("m1")
        idle()
        val result = data("m1")
        assertTrue(result["authenticated"].asBoolean)
        assertEquals("local_player", result["player"].asJsonObject["playerId"].asString)
        assertTrue(UnityPlayGamesBridge.isAuthenticated())
        assertEquals("AUTHENTICATED", UnityPlayGamesBridge.getAuthenticationState())
        // The cached info is the same player object that the manual reply carried.
        assertEquals(result["player"].toString(), UnityPlayGamesBridge.getCachedPlayerInfo())
    }

    @Test
    fun aManualRequestDuringACheckWaitsForIt() {
        UnityPlayGamesBridge.checkAuthentication("c1")
        UnityPlayGamesBridge.manualAuthenticate("m1")
        // Right after both calls the state is still CHECKING; the manual request is not refused
        // but answered after the check, which itself ends UNAUTHENTICATED.
        assertEquals("CHECKING", UnityPlayGamesBridge.getAuthenticationState())
        idle()
        assertEquals("UNAUTHENTICATED", data("c1")["state"].asString)
        assertEquals("AUTHENTICATED", data("m1")["state"].asString)
    }

    @Test
    fun achievementsNeedAnIdPositiveStepsAndASignedInPlayer() {
        UnityPlayGamesBridge.unlockAchievement("u0", "ach_first_merge")
        UnityPlayGamesBridge.showAchievements("v0")
        assertEquals("NOT_AUTHENTICATED", errorCode("u0"))
        assertEquals("NOT_AUTHENTICATED", errorCode("v0"))
        signIn()
        // A blank id and a step count of 0 are both rejected as INVALID_ARGUMENT.
        UnityPlayGamesBridge.unlockAchievement("u1", " ")
        UnityPlayGamesBridge.setAchievementSteps("s1", "ach_merge_100", 0)
        assertEquals("INVALID_ARGUMENT", errorCode("u1"))
        assertEquals("INVALID_ARGUMENT", errorCode("s1"))

        UnityPlayGamesBridge.unlockAchievement("u2", "ach_first_merge")
        UnityPlayGamesBridge.setAchievementSteps("s2", "ach_merge_100", 40)
        // Both are answered without idle(), with acceptedLocally true, and reach PlayGamesStandIn.
        assertTrue(data("u2")["acceptedLocally"].asBoolean)
        assertTrue(data("s2")["acceptedLocally"].asBoolean)
        assertEquals(setOf("ach_first_merge"), PlayGamesStandIn.unlockedAchievements)
        assertEquals(40, PlayGamesStandIn.achievementSteps["ach_merge_100"])

        UnityPlayGamesBridge.showAchievements("v1")
        idle()
        assertEquals("{}", reply("v1")["data"].asString)
        // Showing achievements starts an activity for result on the game activity with the
        // achievements action.
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun gameStatsEventsAreValidatedRecordedAndUploaded() {
        UnityPlayGamesBridge.recordGameStatsEvent("r0", event("level_end"))
        assertEquals("NOT_AUTHENTICATED", errorCode("r0"))
        signIn()
        val typed = listOf(
            property("score"), property("ratio", """"valueType":"DOUBLE","doubleValue":0.5"""),
            property("mode", """"valueType":"STRING","stringValue":"daily""""),
            property("won", """"valueType":"BOOLEAN","boolValue":true"""))
        UnityPlayGamesBridge.recordGameStatsEvent("r1", event("level_end", typed.joinToString(",")))
        UnityPlayGamesBridge.recordGameStatsEvents("r2", "[${event("shop_open")}]")
        assertTrue(data("r1")["acceptedLocally"].asBoolean)
        assertTrue(data("r2")["acceptedLocally"].asBoolean)
        // Each value arrives with its own type: score as Long 1, ratio as Double 0.5, mode as a
        // string and won as a boolean.
        assertEquals(mapOf("score" to 1L, "ratio" to 0.5, "mode" to "daily", "won" to true),
            PlayGamesStandIn.recordedEvents[0].eventProperties)

        UnityPlayGamesBridge.requestGameStatsUpload("up")
        // The upload takes all recorded events in the order they were recorded and leaves none
        // recorded.
        assertTrue(data("up")["uploadRequested"].asBoolean)
        assertEquals(listOf("level_end", "shop_open"), PlayGamesStandIn.uploadedEvents.map { it.eventName })
        assertTrue(PlayGamesStandIn.recordedEvents.isEmpty())
    }

    @Test
    fun invalidGameStatsEventsAreRejected() {
        signIn()
        // In order, x0 to x11: a name with a space, an empty name, the name oauth_state, a
        // property named PlayerIdHash, a repeated property name, 21 properties, a LONG carrying
        // doubleValue, a LONG also carrying boolValue, a NaN DOUBLE, a lowercase valueType, text
        // that is not JSON, and JSON null.
        val rejected = listOf(
            event("level end"), event(""), event("oauth_state"), event("e", property("PlayerIdHash")),
            event("e", property("a") + "," + property("a")),
            event("e", (1..21).joinToString(",") { property("p$it") }),
            event("e", property("a", """"valueType":"LONG","doubleValue":1.0""")),
            event("e", property("a", """"valueType":"LONG","longValue":1,"boolValue":true""")),
            event("e", property("a", """"valueType":"DOUBLE","doubleValue":NaN""")),
            event("e", property("a", """"valueType":"long","longValue":1""")),
            "{not json", "null")
        rejected.forEachIndexed { index, json -> UnityPlayGamesBridge.recordGameStatsEvent("x$index", json) }
        UnityPlayGamesBridge.recordGameStatsEvents("empty", "[]")
        // An empty batch is rejected, and so is a batch with one bad event; its good event is not
        // recorded either.
        UnityPlayGamesBridge.recordGameStatsEvents("one-bad", "[${event("ok")},${event("bad name")}]")
        (rejected.indices.map { "x$it" } + listOf("empty", "one-bad")).forEach {
            assertEquals(it, "INVALID_ARGUMENT", errorCode(it))
        }
        assertTrue(PlayGamesStandIn.recordedEvents.isEmpty())
        // x8 is the NaN case, and the message names the property.
        assertEquals("Game Stats DOUBLE property must be finite: a", reply("x8")["errorMessage"].asString)
    }

    @Test
    fun serverAuthCodesAreFreshForASignedInPlayer() {
        UnityPlayGamesBridge.requestServerAuthCode("a0")
        assertEquals("NOT_AUTHENTICATED", errorCode("a0"))
        signIn()
        UnityPlayGamesBridge.requestServerAuthCode("a1")
        // Each request gets its own code, so two in a row must differ.
        UnityPlayGamesBridge.requestServerAuthCode("a2")
        idle()
        assertTrue(data("a1")["authCode"].asString.isNotBlank())
        assertNotEquals(data("a1")["authCode"].asString, data("a2")["authCode"].asString)
    }
}
