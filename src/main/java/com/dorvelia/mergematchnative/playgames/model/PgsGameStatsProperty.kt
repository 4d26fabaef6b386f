/*
 * Flat property holder with a valueType string and four nullable value fields, each null by
 * default.
 */
package com.dorvelia.mergematchnative.playgames.model

data class PgsGameStatsProperty(
    val name: String = "",
    val valueType: String = "",
    val longValue: Long? = null,
    val doubleValue: Double? = null,
    val stringValue: String? = null,
    val boolValue: Boolean? = null
)
