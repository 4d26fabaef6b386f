/*
 * Drives the Unity billing bridge under Robolectric against PlayStoreStandIn, where start()
 * launches the game and lists one product, gems_100. Each bridge call carries a request id, and
 * the test reads the answer for that id through reply(): a JSON object with success, errorCode and
 * a data field that is itself JSON text. The billing client posts its answers to the main looper,
 * so tests call idle() before reading the reply of a call that goes through it.
 */
package com.dorvelia.mergematchnative.billing

import com.android.billingclient.api.PlayStoreStandIn
import com.dorvelia.mergematch.GameHarness
import com.dorvelia.mergematch.GameHarness.idle
import com.dorvelia.mergematch.GameHarness.launch
import com.dorvelia.mergematch.GameHarness.reply
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityBillingBridgeTest {
    @Before
    fun start() {
        launch()
        // The amount 4_990_000 comes back from queryProducts as priceAmount 4.99, one millionth of
        // it.
        PlayStoreStandIn.addProduct("gems_100", "100 Gems", "A pile of gems", 4_990_000, "USD")
    }

    private fun data(requestId: String) = JsonParser.parseString(reply(requestId)["data"].asString)

    /**
     * Asserts that the reply failed before reading errorCode, so an unexpected success fails the
     * test here.
     */
    private fun errorCode(requestId: String) = reply(requestId).let {
        assertFalse(it["success"].asBoolean)
        it["errorCode"].asString
    }

    @Test
    fun theGameStartConnectsBilling() {
        assertTrue(UnityBillingBridge.isReady())
        assertEquals("US", UnityBillingBridge.getStoreCountry())
        assertEquals("unknown", UnityBillingBridge.getStoreVersion())
    }

    @Test
    fun withoutTheGameStartEveryRequestAnswersNotInitialized() {
        // After reset the bridge answers NOT_INITIALIZED at once, without idle(), and reports
        // itself not ready.
        GameHarness.reset()
        UnityBillingBridge.queryProducts("q", arrayOf("gems_100"))
        assertEquals("NOT_INITIALIZED", errorCode("q"))
        assertFalse(UnityBillingBridge.isReady())
    }

    @Test
    fun queryProductsReturnsCatalogProductsWithLocalizedPrices() {
        // An unknown id is left out of the list rather than failing the request, and a request
        // with only unknown ids gets an empty array.
        UnityBillingBridge.queryProducts("q1", arrayOf("gems_100", "unknown"))
        UnityBillingBridge.queryProducts("q2", arrayOf("unknown"))
        idle()
        val product = data("q1").asJsonArray.single().asJsonObject
        assertEquals("gems_100", product["productId"].asString)
        assertEquals("100 Gems", product["title"].asString)
        // The price text is checked against getLocalizedPrice, whose output is pinned in
        // localizedPricesFollowTheCurrency.
        assertEquals(UnityBillingBridge.getLocalizedPrice("USD", 4.99), product["price"].asString)
        assertEquals(4.99, product["priceAmount"].asDouble, 0.0)
        assertEquals("USD", product["priceCurrency"].asString)
        assertEquals(0, data("q2").asJsonArray.size())
    }

    @Test
    fun localizedPricesFollowTheCurrency() {
        assertEquals("US$4.99", UnityBillingBridge.getLocalizedPrice("USD", 4.99))
        // A whole amount drops its decimals, 500.4 yen shows as 500, and US, which is not a
        // three-letter currency code, gives the code, a space and the amount.
        assertEquals("US$5", UnityBillingBridge.getLocalizedPrice("USD", 5.0))
        assertEquals("JP¥500", UnityBillingBridge.getLocalizedPrice("JPY", 500.4))
        assertEquals("US 4.99", UnityBillingBridge.getLocalizedPrice("US", 4.99))
    }

    @Test
    fun anUnpaidPurchaseIsCancelledAndAnUnknownProductIsNotFound() {
        // Without payNextPurchase the purchase is not paid and the bridge answers USER_CANCELLED.
        UnityBillingBridge.purchase("p1", "gems_100", "")
        idle()
        assertEquals("USER_CANCELLED", errorCode("p1"))
        UnityBillingBridge.purchase("p2", "unknown", "")
        idle()
        assertEquals("PRODUCT_NOT_FOUND", errorCode("p2"))
    }

    @Test
    fun aPaidPurchaseCanBeConsumedOnce() {
        // Passing false completes the payment at once; true leaves it pending, as in
        // aPendingPurchaseIsReportedWhenItCompletes.
        PlayStoreStandIn.payNextPurchase(false)
        UnityBillingBridge.purchase("p1", "gems_100", "account-7")
        idle()
        val purchase = data("p1").asJsonObject
        assertEquals("gems_100", purchase["productId"].asString)
        assertEquals("account-7", purchase["obfuscatedAccountId"].asString)
        assertTrue(purchase["purchaseDate"].asLong > 0)

        // While the first purchase is unconsumed, buying the same product again answers
        // ITEM_ALREADY_OWNED.
        UnityBillingBridge.purchase("p2", "gems_100", "")
        idle()
        assertEquals("ITEM_ALREADY_OWNED", errorCode("p2"))

        val token = purchase["purchaseToken"].asString
        UnityBillingBridge.consumePurchase("c1", token)
        idle()
        // c1 consumes the token and answers an empty object, so c2 with the same token gets
        // CONSUME_FAILED.
        UnityBillingBridge.consumePurchase("c2", token)
        idle()
        assertEquals("{}", reply("c1")["data"].asString)
        assertEquals("CONSUME_FAILED", errorCode("c2"))
    }

    @Test
    fun aPendingPurchaseIsReportedWhenItCompletes() {
        // The reply for the callback id done arrives when the pending purchase completes, with no
        // idle() needed.
        UnityBillingBridge.setPendingPurchaseCompleteCallback("done")
        PlayStoreStandIn.payNextPurchase(true)
        UnityBillingBridge.purchase("p1", "gems_100", "")
        idle()
        assertEquals("PURCHASE_PENDING", errorCode("p1"))
        // While the purchase is pending this query answers an empty list; after completion it
        // lists gems_100.
        UnityBillingBridge.queryPendingPurchases("q1")
        idle()
        assertEquals(0, data("q1").asJsonArray.size())

        PlayStoreStandIn.completePendingPurchase("gems_100")
        assertEquals("{}", reply("done")["data"].asString)
        UnityBillingBridge.queryPendingPurchases("q2")
        idle()
        assertEquals("gems_100", data("q2").asJsonArray.single().asJsonObject["productId"].asString)
    }
}
