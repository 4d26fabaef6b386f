package com.dorvelia.mergematchnative.playgames

/** Bridge-layer exception carrying a stable error code and a human-readable message. */
class PgsException(
    val errorCode: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
