package com.dorvelia.mergematchnative.playgames

/** Authentication states of the PGS bridge. */
enum class PgsAuthenticationState {
    UNKNOWN,
    CHECKING,
    AUTHENTICATED,
    UNAUTHENTICATED,
}
