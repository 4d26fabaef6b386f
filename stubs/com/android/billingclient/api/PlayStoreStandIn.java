/*
 * Stand-in for the Play Store behind Google Play Billing (billing services are not rebuilt here).
 * Its catalog is empty and it answers unpaid: a billing flow ends as cancelled by the user and
 * nothing is owned. Only a test's own call fills the catalog or pays for the next purchase.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStoreStandIn {
    static final Map<String, ProductDetails> catalog = new HashMap<>();
    static final List<Purchase> owned = new ArrayList<>();
    static PurchasesUpdatedListener listener;
    private static Integer nextPurchaseState;
    private static int orders;

    private PlayStoreStandIn() {}

    public static void addProduct(String productId, String title, String description, long priceAmountMicros, String currencyCode) {
        catalog.put(productId, new ProductDetails(productId, title, description, priceAmountMicros, currencyCode));
    }

    /** The next billing flow is paid, and its purchase is PENDING until completePendingPurchase. */
    public static void payNextPurchase(boolean pending) {
        nextPurchaseState = pending ? Purchase.PurchaseState.PENDING : Purchase.PurchaseState.PURCHASED;
    }

    public static void completePendingPurchase(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId) && purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                purchase.purchaseState = Purchase.PurchaseState.PURCHASED;
                listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
                return;
            }
        }
    }

    public static void reset() {
        catalog.clear();
        owned.clear();
        listener = null;
        nextPurchaseState = null;
    }

    static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    static void buy(String productId, String obfuscatedAccountId) {
        for (Purchase purchase : owned) {
            // Any owned purchase of the product blocks a second flow, whether it is pending or
            // purchased.
            if (purchase.getProducts().contains(productId)) {
                listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned"), null);
                return;
            }
        }
        Integer state = nextPurchaseState;
        nextPurchaseState = null;
        if (state == null) {
            listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled"), null);
            return;
        }
        // Order ids count up from a counter that reset leaves alone, and the token is a random
        // UUID, unlike the opaque tokens Google Play issues.
        Purchase purchase = new Purchase(productId, "GPA.STAND-IN-" + (++orders), UUID.randomUUID().toString(),
                System.currentTimeMillis(), obfuscatedAccountId, state);
        owned.add(purchase);
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
    }

    static BillingResult consume(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                owned.remove(purchase);
                return result(BillingClient.BillingResponseCode.OK, "");
            }
        }
        return result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned");
    }
}
