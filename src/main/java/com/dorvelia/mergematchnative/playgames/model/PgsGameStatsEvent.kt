/*
 * Pairs an event name with its property list; both default to empty.
 */
package com.dorvelia.mergematchnative.playgames.model

data class PgsGameStatsEvent(
    val eventName: String = "",
    val properties: List<PgsGameStatsProperty> = emptyList()
)
