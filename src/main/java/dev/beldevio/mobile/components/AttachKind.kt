package dev.beldevio.mobile.components

/**
 * 첨부 종류 — 카메라 / 앨범 / 파일.
 */
enum class AttachKind { Camera, Gallery, File }
