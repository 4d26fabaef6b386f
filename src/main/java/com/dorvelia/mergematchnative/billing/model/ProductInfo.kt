/*
 * Holds one product's display text and price, and turns it or a list of them into JSON with Gson.
 */
package com.dorvelia.mergematchnative.billing.model

import com.google.gson.Gson

data class ProductInfo(
    val productId: String,
    val title: String,
    val description: String,
    val price: String,
    val priceAmount: Double,
    val priceCurrency: String
) {
    fun toJson(): String = Gson().toJson(this)

    companion object {
        // A list becomes a JSON array; an empty list gives [].
        fun listToJson(products: List<ProductInfo>): String = Gson().toJson(products)
    }
}
