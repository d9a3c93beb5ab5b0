/*
 * Closed set of categories an Artifact's kind can take.
 */
package dev.beldevio.mobile.domain.model

enum class ArtifactKind { SPREADSHEET, PDF, IMAGE, DOC, CODE, ARCHIVE, OTHER }
