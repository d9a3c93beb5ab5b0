/*
 * Three fixed values, ALLOW, DENY and EXPIRED, carrying no extra data.
 */
package dev.beldevio.mobile.domain.model

enum class Decision { ALLOW, DENY, EXPIRED }
