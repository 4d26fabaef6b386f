/*
 * Stand-in for Google Play Billing (billing services are not rebuilt here); see PlayStoreStandIn.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final AccountIdentifiers accountIdentifiers;
    /**
     * The library's Purchase keeps a fixed state, but PlayStoreStandIn changes this field in place
     * when a pending purchase completes, so every reference the app holds then reads PURCHASED.
     */
    int purchaseState;

    Purchase(String productId, String orderId, String purchaseToken, long purchaseTime, String obfuscatedAccountId, int purchaseState) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.accountIdentifiers = obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    /** The stand-in store signs nothing. */
    public String getSignature() {
        return "";
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }
}
