/*
 * Holds a player's ID and display name, both required non-null strings.
 */
package com.dorvelia.mergematchnative.playgames.model

data class PgsPlayerInfo(
    val playerId: String,
    val displayName: String
)
