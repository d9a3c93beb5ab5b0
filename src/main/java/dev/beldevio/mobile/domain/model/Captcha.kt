package dev.beldevio.mobile.domain.model

/**
 * A CAPTCHA challenge: its [id] and the [image] as a string.
 */
data class Captcha(
    val id: String,
    val image: String,
)
