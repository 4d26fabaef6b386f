/*
 * Pairs an event name with its validated properties.
 */
package com.dorvelia.mergematchnative.playgames

data class ValidatedGameStatsEvent(
    val eventName: String,
    val properties: List<ValidatedGameStatsProperty>
)
