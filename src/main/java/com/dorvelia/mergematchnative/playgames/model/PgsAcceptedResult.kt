/*
 * Wraps a single acceptedLocally flag; constructing it without arguments yields true.
 */
package com.dorvelia.mergematchnative.playgames.model

data class PgsAcceptedResult(
    val acceptedLocally: Boolean = true
)
