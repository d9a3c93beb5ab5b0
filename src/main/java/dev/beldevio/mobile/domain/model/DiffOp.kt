/*
 * Tags each DiffLine with one of three kinds: CTX, ADD or DEL.
 */
package dev.beldevio.mobile.domain.model

enum class DiffOp { CTX, ADD, DEL }
