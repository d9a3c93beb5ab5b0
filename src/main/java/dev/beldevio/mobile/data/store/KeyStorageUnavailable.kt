package dev.beldevio.mobile.data.store

/** Key storage is unavailable. */
class KeyStorageUnavailable(
    message: String,
) : IllegalStateException(message)
