/*
 * Stand-in for Google Play Billing (billing services are not rebuilt here); see PlayStoreStandIn.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
