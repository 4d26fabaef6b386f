/*
 * Error codes are string constants grouped by area, each value identical to its name, so they can
 * be passed as the errorCode string that UnityCallback.sendError sends.
 */
package com.dorvelia.mergematchnative.billing.model

/**
 * 错误码常量定义。
 */
object BillingError {

    // 未初始化
    const val NOT_INITIALIZED = "NOT_INITIALIZED"

    // 结算服务不可用
    const val BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE"

    // 购买相关
    const val PRODUCT_NOT_FOUND = "PRODUCT_NOT_FOUND"
    /**
     * Purchase-flow codes cover cancel, pending, lookup and consume failures.
     */
    const val USER_CANCELLED = "USER_CANCELLED"
    const val PURCHASE_PENDING = "PURCHASE_PENDING"
    const val PURCHASE_NOT_FOUND = "PURCHASE_NOT_FOUND"
    const val PURCHASES_EMPTY = "PURCHASES_EMPTY"
    const val CONSUME_FAILED = "CONSUME_FAILED"

    // 网络/连通
    const val NETWORK_ERROR = "NETWORK_ERROR"

    // 商品
    const val ITEM_ALREADY_OWNED = "ITEM_ALREADY_OWNED"
    const val ITEM_UNAVAILABLE = "ITEM_UNAVAILABLE"

    // 通用
    const val ACTIVITY_UNAVAILABLE = "ACTIVITY_UNAVAILABLE"
    const val NOT_READY = "NOT_READY"
    const val INVALID_PARAMETER = "INVALID_PARAMETER"
    const val DEVELOPER_ERROR = "DEVELOPER_ERROR"
    const val SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED"
    /**
     * Fallback code when no listed case matches.
     */
    const val UNKNOWN = "UNKNOWN"
}
