/*
 * Stand-in for Google Play Billing (billing services are not rebuilt here); see PlayStoreStandIn.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
