/*
 * Wraps the Google Play Billing client as one process-wide instance for one-time (INAPP) products
 * and reports each outcome to its caller as a Kotlin Result or, for purchases with no waiting
 * caller, through UnityCallback. getInstance creates the client and connects it; a successful
 * connection triggers a store-country lookup, while a failed or dropped connection retries with
 * capped exponential backoff on the main-thread handler. queryProducts fills a product cache that
 * purchase reads, querying first on a miss, and launchBillingFlow stores the waiting callback that
 * onPurchasesUpdated takes, clears and completes. queryPendingPurchases and consumePurchase then
 * let the caller list completed purchases and consume them by token.
 */
package com.dorvelia.mergematchnative.billing

import android.app.Activity
import android.content.Context
import android.icu.text.DecimalFormat
import android.icu.text.NumberFormat
import android.icu.util.Currency
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dorvelia.mergematchnative.billing.model.ProductInfo
import com.dorvelia.mergematchnative.billing.model.PurchaseInfo
import com.dorvelia.mergematchnative.core.UnityCallback
import java.math.BigDecimal
import java.util.Locale

/**
 * The constructor is private, so getInstance is the only way to build an instance; the instance
 * itself is the listener that Play Billing calls with purchase results.
 */
class BillingManager private constructor(private val appContext: Context) : PurchasesUpdatedListener {

    companion object {
        private const val TAG = "BillingManager"


        @Volatile
        private var instance: BillingManager? = null

        /**
         * Double-checked locking keeps creation to one instance, and startConnection runs only
         * once, inside the lock, for that first instance; the application context is stored so
         * that no Activity is kept alive.
         */
        fun getInstance(context: Context): BillingManager {
            return instance ?: synchronized(this) {
                instance ?: BillingManager(context.applicationContext).also {
                    instance = it
                    it.startConnection()
                }
            }
        }

        /**
         * Never creates an instance, so it returns null until getInstance has run at least once.
         */
        fun getInstanceOrNull(): BillingManager? = instance

        /**
         * Formats with the device's FORMAT locale but takes the currency symbol from Locale.ROOT.
         * Minimum fraction digits are 0 and the maximum is the currency's default, so with two
         * default digits 0.99 prints with .99, 2.0 prints with no decimals, and 1.234 rounds to
         * 1.23.
         */
        fun getLocalizedPrice(priceCurrency: String, priceAmount: Double): String {
            return try {
                val currency = Currency.getInstance(priceCurrency)
                val formatter = NumberFormat.getCurrencyInstance(
                    Locale.getDefault(Locale.Category.FORMAT)
                ) as DecimalFormat
                formatter.currency = currency
                // decimalFormatSymbols returns a copy, so the changed symbols have to be assigned
                // back to the formatter before they take effect.
                val symbols = formatter.decimalFormatSymbols
                symbols.currencySymbol = currency.getSymbol(Locale.ROOT)
                formatter.decimalFormatSymbols = symbols
                formatter.maximumFractionDigits = currency.defaultFractionDigits
                formatter.minimumFractionDigits = 0
                formatter.format(priceAmount)
            } catch (e: Exception) {
                // If the currency code is not recognized, Currency.getInstance throws and this
                // fallback prints the raw code followed by the amount with two decimals.
                Log.e(TAG, "Failed to format price: ${e.message}")
                "$priceCurrency %.2f".format(priceAmount)
            }
        }
    }

    /**
     * Delayed reconnect and country retries are posted here, so they run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Replaced by a new client every time startConnection gets past its guard.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set while a connection attempt is outstanding, so repeated startConnection calls don't build
     * extra clients.
     */
    private var isConnecting = false
    /**
     * Keyed by productId; the whole map is reassigned instead of being changed in place.
     */
    private var cachedProducts: Map<String, ProductDetails> = emptyMap()

    // In-flight purchase
    private var purchaseProductId: String? = null
    /**
     * Holds only one purchase at a time: a second launchBillingFlow before a result arrives
     * overwrites the first callback, and that callback is then never invoked.
     */
    private var purchaseCallback: ((Result<PurchaseInfo>) -> Unit)? = null

    // Exponential backoff for reconnection + store country retry
    private var retryCount = 0
    /**
     * Kept apart from retryCount so that country retries and connection retries back off
     * independently.
     */
    private var countryRetryCount = 0
    private val maxRetryDelayMs = 60_000L
    /**
     * Both backoffs compute 1000 shifted left by the attempt count and cap the result at 60000:
     * attempts 0 to 5 wait 1, 2, 4, 8, 16 and 32 seconds; attempt 6 would be 64 seconds, so it is
     * capped to 60.
     */
    private val initialDelayMs = 1_000L

    /**
     * False while there is no client or the client is not connected, and every public query checks
     * the same condition before it starts.
     */
    val isReady: Boolean get() = billingClient?.isReady == true

    /**
     * Returns the Google Play Store app version from PackageManager.
     */
    fun getStoreVersion(): String {
        return try {
            // "com.android.vending" is the Play Store package; if it is missing or the lookup
            // fails for any reason, "unknown" is returned.
            val pInfo = appContext.packageManager.getPackageInfo("com.android.vending", 0)
            pInfo.versionName ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }

    /**
     * Read by onPurchasesUpdated when a purchase completes with no waiting callback; it is never
     * cleared, so each later purchase of that kind is reported under the same request id.
     */
    private var pendingPurchaseCompleteRequestId: String? = null

    fun setPendingPurchaseCompleteCallback(requestId: String) {
        pendingPurchaseCompleteRequestId = requestId
    }

    // Cached store country, fetched asynchronously
    @Volatile
    private var storeCountry: String = ""

    /**
     * Returns the store's country of operation (e.g. "US", "CN").
     * Returns cached value immediately; refreshes asynchronously when billing is connected.
     */
    fun getStoreCountry(): String = storeCountry

    /**
     * Returns without doing anything when no client exists. On success the country is cached (a
     * null code becomes empty) and the retry counter resets; on any failure a retry is scheduled.
     */
    private fun fetchStoreCountry() {
        val client = billingClient ?: return
        val params = GetBillingConfigParams.newBuilder().build()
        client.getBillingConfigAsync(params) { billingResult, billingConfig ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                storeCountry = billingConfig.countryCode ?: ""
                countryRetryCount = 0
                Log.d(TAG, "Store country: $storeCountry")
            } else {
                Log.w(TAG, "getBillingConfigAsync failed: ${billingResult.debugMessage}")
                scheduleStoreCountryRetry()
            }
        }
    }

    private fun scheduleStoreCountryRetry() {
        // When the posted retry runs, it fetches again only if billing is still connected and the
        // country is still empty.
        val delay = (initialDelayMs shl countryRetryCount.coerceAtMost(30)).coerceAtMost(maxRetryDelayMs)
        countryRetryCount++
        Log.d(TAG, "Store country retry #$countryRetryCount in ${delay}ms")
        handler.postDelayed({
            if (isReady && storeCountry.isEmpty()) fetchStoreCountry()
        }, delay)
    }

    // ── Connection ──

    private fun startConnection() {
        // Returns early while a connection attempt is already running or the client is already
        // connected.
        if (isConnecting || isReady) return
        isConnecting = true

        // Enabling pending purchases for one-time products allows purchases in the PENDING state
        // to be delivered to onPurchasesUpdated.
        val client = BillingClient.newBuilder(appContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
        billingClient = client

        Log.d(TAG, "Starting BillingClient connection (attempt ${retryCount + 1})...")

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Cleared before anything else so that a retry scheduled from here can start a new
                // connection.
                isConnecting = false
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "BillingClient connected")
                    // A successful connection resets both backoffs, then the store country is
                    // fetched.
                    retryCount = 0
                    countryRetryCount = 0
                    fetchStoreCountry()
                } else {
                    Log.e(TAG, "BillingClient setup failed: ${billingResult.debugMessage}")
                    scheduleRetry()
                }
            }

            override fun onBillingServiceDisconnected() {
                isConnecting = false
                // A disconnect after a working connection starts backing off again from one
                // second.
                retryCount = 0  // Start a fresh backoff sequence
                Log.w(TAG, "BillingClient disconnected, scheduling reconnect...")
                scheduleRetry()
            }
        })
    }

    private fun scheduleRetry() {
        // The delay is computed before the counter is incremented, so the first retry waits one
        // second.
        val delay = (initialDelayMs shl retryCount.coerceAtMost(30)).coerceAtMost(maxRetryDelayMs)
        retryCount++
        Log.d(TAG, "Retry #$retryCount in ${delay}ms")
        handler.postDelayed({ startConnection() }, delay)
    }

    // ── Query Products ──

    fun queryProducts(productIds: List<String>, callback: (Result<List<ProductInfo>>) -> Unit) {
        val client = billingClient
        if (client == null || !client.isReady) {
            // The callback is called synchronously here, before any asynchronous work.
            callback(Result.failure(BillingException("NOT_READY", "BillingClient not ready")))
            return
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIds.map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                }
            ).build()

        client.queryProductDetailsAsync(params) { billingResult, queryResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val queriedProducts = queryResult.productDetailsList
                val unfetched = queryResult.unfetchedProductList

                // Incrementally merge into cachedProducts: remove any old entries
                // for the queried product IDs, then add the fresh results.
                // This keeps products cached by other queries.
                val queriedIdSet = productIds.toSet()
                val freshEntries = queriedProducts.associateBy { it.productId }
                val retained = cachedProducts.filterKeys { it !in queriedIdSet }
                cachedProducts = retained + freshEntries

                // Log unfetched products for debugging
                for (unfetchedProduct in unfetched) {
                    Log.w(TAG, "Product '${unfetchedProduct.productId}' was not fetched: status=${unfetchedProductStatusName(unfetchedProduct.statusCode)}, statusCode=${unfetchedProduct.statusCode}")
                }

                // Only products that were actually fetched are returned; unfetched ids appear only
                // in the log.
                val resultList = queriedProducts.map { toProductInfo(it) }
                Log.d(TAG, "Queried ${resultList.size} products")
                callback(Result.success(resultList))
            } else {
                Log.e(TAG, "Query products failed: ${billingResult.debugMessage}")
                callback(Result.failure(BillingException(toBillingError(billingResult), billingResult.debugMessage ?: "")))
            }
        }
    }

    // ── Purchase ──

    fun purchase(activity: Activity, productId: String, obfuscatedAccountId: String?, callback: (Result<PurchaseInfo>) -> Unit) {
        val client = billingClient
        if (client == null || !client.isReady) {
            callback(Result.failure(BillingException("NOT_READY", "BillingClient not ready")))
            return
        }

        // A cache hit launches the purchase straight away with the cached details.
        val productDetails = cachedProducts[productId]
        if (productDetails == null) {
            // Auto-query the product first
            Log.d(TAG, "Product '$productId' not in cache, querying first...")
            // The cache is read again after the query's merge; a query failure is passed through
            // unchanged, and a successful query that did not return the product reports
            // PRODUCT_NOT_FOUND.
            queryProducts(listOf(productId)) { result ->
                result.onSuccess {
                    val refreshed = cachedProducts[productId]
                    if (refreshed == null) {
                        callback(Result.failure(BillingException("PRODUCT_NOT_FOUND", "Product '$productId' not found on Google Play")))
                    } else {
                        // Uses the client captured before the query started.
                        launchBillingFlow(activity, client, refreshed, obfuscatedAccountId, callback)
                    }
                }.onFailure { callback(Result.failure(it)) }
            }
            return
        }

        launchBillingFlow(activity, client, productDetails, obfuscatedAccountId, callback)
    }

    private fun launchBillingFlow(activity: Activity, client: BillingClient, productDetails: ProductDetails, obfuscatedAccountId: String?, callback: (Result<PurchaseInfo>) -> Unit) {
        // Recorded before the launch so that onPurchasesUpdated can match the result to this
        // product and caller.
        purchaseProductId = productDetails.productId
        purchaseCallback = callback

        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            ))
            .apply {
                if (!obfuscatedAccountId.isNullOrEmpty()) {
                    setObfuscatedAccountId(obfuscatedAccountId)
                }
            }
            .build()

        val billingResult = client.launchBillingFlow(activity, params)
        // A non-OK launch means no purchase UI was shown, so the waiting state is cleared and the
        // caller is failed at once; an OK launch leaves the result to onPurchasesUpdated.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            purchaseProductId = null
            purchaseCallback = null
            callback(Result.failure(BillingException(toBillingError(billingResult), billingResult.debugMessage ?: "")))
        }
    }

    // ── PurchasesUpdatedListener ──

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // The waiting state is taken and cleared before branching, so each stored callback runs at
        // most once.
        val productId = purchaseProductId
        val callback = purchaseCallback
        purchaseProductId = null
        purchaseCallback = null

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // No waiting callback means the update was not started by purchase, for example a
                // pending purchase that completed later; Unity is told only if a request id was
                // registered.
                if (callback == null) {
                    // No active purchase callback: a purchase reached PURCHASED state
                    // outside of a purchase() call, so notify Unity if it asked for it.
                    val hasPurchased = purchases?.any { it.purchaseState == Purchase.PurchaseState.PURCHASED } ?: false
                    if (hasPurchased) {
                        val requestId = pendingPurchaseCompleteRequestId
                        if (requestId != null) {
                            Log.d(TAG, "Pending purchase completed without callback, notifying Unity")
                            UnityCallback.sendSuccess(requestId, "{}")
                        }
                    }
                    return
                }

                if (purchases.isNullOrEmpty()) {
                    callback(Result.failure(BillingException("PURCHASES_EMPTY", "Purchase OK but no purchase returned")))
                    return
                }

                // Several purchases may arrive together, so the one whose product list contains
                // the waiting product id is chosen.
                val purchase = purchases.find { it.products.contains(productId) }
                if (purchase == null) {
                    callback(Result.failure(BillingException("PURCHASE_NOT_FOUND", "Purchase OK but product '$productId' not found in result")))
                    return
                }

                // A pending purchase is reported as a failure now; if it completes later, it
                // arrives through the no-callback branch above.
                if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    callback(Result.failure(BillingException("PURCHASE_PENDING", "Purchase is pending approval")))
                    return
                }

                val info = toPurchaseInfo(purchase)
                callback(Result.success(info))
            }
            // When there is no waiting callback, cancellations and the other failures below are
            // dropped without being reported.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                callback?.invoke(Result.failure(BillingException("USER_CANCELLED", "User cancelled the purchase")))
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                callback?.invoke(Result.failure(BillingException("ITEM_ALREADY_OWNED", billingResult.debugMessage ?: "")))
            }
            else -> {
                if (callback != null) {
                    callback(Result.failure(BillingException(toBillingError(billingResult), billingResult.debugMessage ?: "")))
                }
            }
        }
    }

    // ── Query Purchases (for pending purchase resume) ──

    fun queryPendingPurchases(callback: (Result<List<PurchaseInfo>>) -> Unit) {
        val client = billingClient
        if (client == null || !client.isReady) {
            callback(Result.failure(BillingException("NOT_READY", "BillingClient not ready")))
            return
        }

        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        client.queryPurchasesAsync(params) { billingResult, purchaseList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Keeps only purchases in the PURCHASED state and leaves PENDING ones out.
                val pending = purchaseList
                    .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                    .map { toPurchaseInfo(it) }
                Log.d(TAG, "Queried ${pending.size} pending purchases")
                callback(Result.success(pending))
            } else {
                Log.e(TAG, "Query pending purchases failed: ${billingResult.debugMessage}")
                callback(Result.failure(BillingException(toBillingError(billingResult), billingResult.debugMessage ?: "")))
            }
        }
    }

    // ── Consume ──

    fun consumePurchase(purchaseToken: String, callback: (Result<Unit>) -> Unit) {
        val client = billingClient
        if (client == null || !client.isReady) {
            callback(Result.failure(BillingException("NOT_READY", "BillingClient not ready")))
            return
        }

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        // Any non-OK result is reported as CONSUME_FAILED, whatever the response code was; that
        // code appears only in the log.
        client.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Purchase consumed successfully")
                callback(Result.success(Unit))
            } else {
                Log.e(TAG, "Consume failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
                callback(Result.failure(BillingException("CONSUME_FAILED", billingResult.debugMessage ?: "")))
            }
        }
    }

    // ── Helpers ──

    private fun toProductInfo(details: ProductDetails): ProductInfo {
        val offer = details.oneTimePurchaseOfferDetails
        // Play reports prices in micros; with scale 6, 990000 becomes 0.99. A product with no
        // one-time offer gets price 0 and an empty currency code.
        val microsValue = offer?.priceAmountMicros ?: 0L
        val priceValue = BigDecimal.valueOf(microsValue, 6).toDouble()
        val currencyCode = offer?.priceCurrencyCode ?: ""
        return ProductInfo(
            productId = details.productId,
            title = details.title,
            description = details.description,
            price = getLocalizedPrice(currencyCode, priceValue),
            priceAmount = priceValue,
            priceCurrency = currencyCode
        )
    }

    private fun toPurchaseInfo(purchase: Purchase): PurchaseInfo {
        // Only the first product of the purchase is used, and a null orderId or account id becomes
        // an empty string.
        return PurchaseInfo(
            productId = purchase.products.firstOrNull() ?: "",
            orderId = purchase.orderId ?: "",
            signature = purchase.signature,
            purchaseToken = purchase.purchaseToken,
            purchaseDate = purchase.purchaseTime,
            obfuscatedAccountId = purchase.accountIdentifiers?.obfuscatedAccountId ?: ""
        )
    }

    // Status codes of UnfetchedProduct
    private fun unfetchedProductStatusName(statusCode: Int): String = when (statusCode) {
        // These names are used only in the unfetched-product log line; any other code is shown as
        // UNRECOGNIZED.
        0 -> "UNKNOWN"
        4 -> "NO_ELIGIBLE_OFFER"
        2 -> "INVALID_PRODUCT_ID_FORMAT"
        3 -> "PRODUCT_NOT_FOUND"
        else -> "UNRECOGNIZED"
    }

    /**
     * Maps response codes to the error strings given to callers; any code not listed becomes
     * UNKNOWN.
     */
    private fun toBillingError(billingResult: BillingResult): String = when (billingResult.responseCode) {
        BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELLED"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "NETWORK_ERROR"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        else -> "UNKNOWN"
    }

}
