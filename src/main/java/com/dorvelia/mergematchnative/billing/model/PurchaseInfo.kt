/*
 * Carries one purchase's fields and serializes it or a list to JSON, making a new Gson on each
 * call.
 */
package com.dorvelia.mergematchnative.billing.model

import com.google.gson.Gson

/**
 * 扁平的购买信息 DTO，可序列化为 JSON。
 */
data class PurchaseInfo(
    val productId: String,
    val orderId: String,
    val signature: String,
    val purchaseToken: String,
    val purchaseDate: Long,
    val obfuscatedAccountId: String
) {
    fun toJson(): String = Gson().toJson(this)

    companion object {
        fun listToJson(list: List<PurchaseInfo>): String = Gson().toJson(list)
    }
}
