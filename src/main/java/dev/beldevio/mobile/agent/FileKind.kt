/*
 * Coarse file categories, with OTHER covering anything outside the named groups.
 */
package dev.beldevio.mobile.agent

enum class FileKind { TEXT, IMAGE, AUDIO, VIDEO, ARCHIVE, OTHER }
