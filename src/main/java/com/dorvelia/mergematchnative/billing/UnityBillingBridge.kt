/*
 * Forwards Unity's billing calls to the shared BillingManager and reports each asynchronous
 * outcome back under the caller's requestId. Each of the four request methods first checks that a
 * manager exists and replies NOT_INITIALIZED if not. When the manager's callback fires, a success
 * is serialized to JSON and sent through sendSuccess. A failure is sent through sendError with the
 * BillingException error code, or "UNKNOWN" for any other exception. The synchronous getters
 * return fallback values instead of raising errors, and no state is kept here.
 */
package com.dorvelia.mergematchnative.billing

import com.dorvelia.mergematchnative.billing.model.ProductInfo
import com.dorvelia.mergematchnative.billing.model.PurchaseInfo
import com.dorvelia.mergematchnative.core.UnityActivityResolver
import com.dorvelia.mergematchnative.core.UnityCallback
import kotlin.jvm.JvmStatic

/**
 * Unity-bridge entry points for BillingManager. Results are delivered
 * through UnityCallback.sendSuccess/sendError; @JvmStatic on an object lets
 * Unity's C# call these directly as static methods.
 */
object UnityBillingBridge {

    /**
     * Null until BillingManager has an instance, and every caller below treats null as "not
     * ready".
     */
    private fun getManager(): BillingManager? = BillingManager.getInstanceOrNull()

    /**
     * The comparison with true turns a missing manager into false rather than null.
     */
    @JvmStatic
    fun isReady(): Boolean = getManager()?.isReady == true

    @JvmStatic
    fun getStoreCountry(): String = getManager()?.getStoreCountry() ?: ""

    @JvmStatic
    fun getStoreVersion(): String = getManager()?.getStoreVersion() ?: "unknown"

    /**
     * Calls BillingManager's own function rather than an instance, so it does not depend on the
     * manager existing.
     */
    @JvmStatic
    fun getLocalizedPrice(priceCurrency: String, priceAmount: Double): String =
        BillingManager.getLocalizedPrice(priceCurrency, priceAmount)

    @JvmStatic
    fun queryProducts(requestId: String, productIds: Array<String>) {
        val manager = getManager()
        if (manager == null) {
            UnityCallback.sendError(requestId, "NOT_INITIALIZED", "BillingManager not initialized")
            return
        }
        val ids = productIds.toList()
        // The callback receives a Result. Exactly one of sendSuccess or sendError is sent for this
        // requestId.
        manager.queryProducts(ids) { result ->
            result
                .onSuccess { products -> UnityCallback.sendSuccess(requestId, ProductInfo.listToJson(products)) }
                .onFailure { error ->
                    val code = (error as? BillingException)?.errorCode ?: "UNKNOWN"
                    UnityCallback.sendError(requestId, code, error.message ?: "Unknown error")
                }
        }
    }

    @JvmStatic
    fun purchase(requestId: String, productId: String, obfuscatedAccountId: String) {
        val manager = getManager()
        if (manager == null) {
            UnityCallback.sendError(requestId, "NOT_INITIALIZED", "BillingManager not initialized")
            return
        }
        // The manager's purchase call takes an Activity, so if none is available the request is
        // answered with ACTIVITY_UNAVAILABLE and never reaches the manager.
        val activity = UnityActivityResolver.getActivity()
        if (activity == null) {
            UnityCallback.sendError(requestId, "ACTIVITY_UNAVAILABLE", "Cannot get Activity for purchase flow")
            return
        }
        // An empty account id is passed as null, so "" from Unity means no account id.
        manager.purchase(activity, productId, obfuscatedAccountId.ifEmpty { null }) { result ->
            result
                .onSuccess { info -> UnityCallback.sendSuccess(requestId, info.toJson()) }
                .onFailure { error ->
                    val code = (error as? BillingException)?.errorCode ?: "UNKNOWN"
                    UnityCallback.sendError(requestId, code, error.message ?: "Unknown error")
                }
        }
    }

    @JvmStatic
    fun consumePurchase(requestId: String, purchaseToken: String) {
        val manager = getManager()
        if (manager == null) {
            UnityCallback.sendError(requestId, "NOT_INITIALIZED", "BillingManager not initialized")
            return
        }
        // A successful consume has no payload, so Unity receives the empty JSON object "{}".
        manager.consumePurchase(purchaseToken) { result ->
            result
                .onSuccess { UnityCallback.sendSuccess(requestId, "{}") }
                .onFailure { error ->
                    val code = (error as? BillingException)?.errorCode ?: "UNKNOWN"
                    UnityCallback.sendError(requestId, code, error.message ?: "Unknown error")
                }
        }
    }

    @JvmStatic
    fun queryPendingPurchases(requestId: String) {
        val manager = getManager()
        if (manager == null) {
            UnityCallback.sendError(requestId, "NOT_INITIALIZED", "BillingManager not initialized")
            return
        }
        manager.queryPendingPurchases { result ->
            result
                .onSuccess { purchases -> UnityCallback.sendSuccess(requestId, PurchaseInfo.listToJson(purchases)) }
                .onFailure { error ->
                    val code = (error as? BillingException)?.errorCode ?: "UNKNOWN"
                    UnityCallback.sendError(requestId, code, error.message ?: "Unknown error")
                }
        }
    }

    @JvmStatic
    fun setPendingPurchaseCompleteCallback(requestId: String) {
        // If there is no manager this does nothing, and Unity gets no reply for this requestId.
        getManager()?.setPendingPurchaseCompleteCallback(requestId)
    }
}
