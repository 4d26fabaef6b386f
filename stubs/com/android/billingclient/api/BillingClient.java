/*
 * Stand-in for Google Play Billing's client (billing services are not rebuilt here). It connects
 * at once and answers from PlayStoreStandIn, always on the main thread, as the real client does.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    public interface BillingConfigResponseListener {
        void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
    }

    public interface ConsumeResponseListener {
        void onConsumeResponse(BillingResult billingResult, String purchaseToken);
    }

    public static final class BillingConfig {
        private final String countryCode;

        BillingConfig(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }

    public static final class QueryProductDetailsResult {
        private final List<ProductDetails> productDetailsList;
        private final List<UnfetchedProduct> unfetchedProductList;

        QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
            this.productDetailsList = productDetailsList;
            this.unfetchedProductList = unfetchedProductList;
        }

        public List<ProductDetails> getProductDetailsList() {
            return productDetailsList;
        }

        public List<UnfetchedProduct> getUnfetchedProductList() {
            return unfetchedProductList;
        }
    }

    public static final class UnfetchedProduct {
        static final int PRODUCT_NOT_FOUND = 3;

        private final String productId;

        UnfetchedProduct(String productId) {
            this.productId = productId;
        }

        public String getProductId() {
            return productId;
        }

        public int getStatusCode() {
            return PRODUCT_NOT_FOUND;
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored here; the real builder uses them to turn on pending purchases.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            // The listener goes into a static field of PlayStoreStandIn, so a later client
            // replaces it; in the real library each client keeps its own.
            PlayStoreStandIn.listener = listener;
            return new BillingClient(context);
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup here always succeeds and never reports a disconnect, unlike the real client, which can
     * fail or lose its service.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(PlayStoreStandIn.result(BillingResponseCode.OK, ""));
        });
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        // The country here is the device's first locale, not the Play account's country as in the
        // real call.
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        mainHandler.post(() -> listener.onBillingConfigResponse(
                PlayStoreStandIn.result(BillingResponseCode.OK, ""), new BillingConfig(country)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = PlayStoreStandIn.catalog.get(product.productId);
            if (details != null) {
                found.add(details);
            } else {
                unfetched.add(new UnfetchedProduct(product.productId));
            }
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(
                PlayStoreStandIn.result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found, unfetched)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.productDetails == null || !PlayStoreStandIn.catalog.containsKey(params.productDetails.getProductId())) {
            return PlayStoreStandIn.result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available");
        }
        mainHandler.post(() -> PlayStoreStandIn.buy(params.productDetails.getProductId(), params.obfuscatedAccountId));
        return PlayStoreStandIn.result(BillingResponseCode.OK, "");
    }

    /**
     * The params are ignored here and all owned purchases come back; the real query filters by
     * product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>(PlayStoreStandIn.owned);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(PlayStoreStandIn.result(BillingResponseCode.OK, ""), owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = PlayStoreStandIn.consume(params.purchaseToken);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }
}
