package com.dorvelia.mergematchnative.playgames.model

/**
 * Snapshot of Google Play Games authentication state.
 */
data class PgsAuthenticationResult(
    val state: String,
    val authenticated: Boolean,
    val player: PgsPlayerInfo?
)
