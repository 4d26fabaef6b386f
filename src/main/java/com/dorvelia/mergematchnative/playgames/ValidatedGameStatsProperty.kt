/*
 * Represents a named game-stats property whose value has exactly one of four types: Long, Double,
 * String or Boolean.
 */
package com.dorvelia.mergematchnative.playgames

/**
 * Sealed, so a when over its subclasses can be exhaustive.
 */
sealed class ValidatedGameStatsProperty(open val name: String) {
    data class LongValue(override val name: String, val value: Long) : ValidatedGameStatsProperty(name)
    data class DoubleValue(override val name: String, val value: Double) : ValidatedGameStatsProperty(name)
    data class StringValue(override val name: String, val value: String) : ValidatedGameStatsProperty(name)
    data class BooleanValue(override val name: String, val value: Boolean) : ValidatedGameStatsProperty(name)
}
