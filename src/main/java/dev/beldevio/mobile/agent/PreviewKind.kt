package dev.beldevio.mobile.agent

/** Kind of preview content. */
enum class PreviewKind { HTML, TEXT }
