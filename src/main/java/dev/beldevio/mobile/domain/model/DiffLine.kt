/*
 * One diff line, pairing a DiffOp kind with that line's text content.
 */
package dev.beldevio.mobile.domain.model

data class DiffLine(val op: DiffOp, val text: String)
