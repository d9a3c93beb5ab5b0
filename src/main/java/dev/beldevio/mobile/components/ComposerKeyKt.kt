/*
 * Pure helpers for the chat input bar that hold no state. planComposerKey picks the one key to
 * show by checking stop, close, send and plus in that order, so an earlier true condition hides
 * every later one. For example, busy with canStop false and attachOpen false falls through to the
 * text check, and with no text and canAttach false it still returns Send. The attach helpers map
 * each AttachKind to its label id, description id and icon. attachKindsFor decides which kinds the
 * attach row lists.
 */
@file:JvmName("ComposerKeyKt")

package dev.beldevio.mobile.components

import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.RdIcon

/**
 * 입력바 키 결정.
 * 생성 중(busy)이고 정지할 수 있으면 정지(■), 첨부 행이 열려 있으면 ✕(닫기),
 * 텍스트가 있으면 보내기, 첨부할 수 있으면 Plus, 그 밖에는 보내기.
 */
fun planComposerKey(hasText: Boolean, busy: Boolean, canStop: Boolean, attachOpen: Boolean, canAttach: Boolean = true): ComposerKey =
    if (busy && canStop) ComposerKey.Stop
    else if (attachOpen) ComposerKey.Close
    else if (hasText) ComposerKey.Send
    else if (canAttach) ComposerKey.Plus
    else ComposerKey.Send

/** 첨부 메뉴 라벨 — 번역 키. */
fun attachLabel(kind: AttachKind): Int = when (kind) {
    // Each of these when blocks covers every AttachKind with no else branch, so a new kind fails
    // to compile until all three mappings handle it.
    AttachKind.Camera -> R.string.attach_camera
    AttachKind.Gallery -> R.string.attach_gallery
    AttachKind.File -> R.string.attach_file
}

/** 첨부 메뉴 설명 — 번역 키. */
fun attachDescription(kind: AttachKind): Int = when (kind) {
    // Description ids line up with the label ids above.
    AttachKind.Camera -> R.string.attach_desc_camera
    AttachKind.Gallery -> R.string.attach_desc_gallery
    AttachKind.File -> R.string.attach_desc_file
}

/**
 * 첨부 row 의 kind 목록. 카메라를 쓸 수 없으면 카메라는 빠진다.
 */
fun attachKindsFor(canCamera: Boolean): List<AttachKind> =
    if (canCamera) listOf(AttachKind.Camera, AttachKind.Gallery, AttachKind.File)
    else listOf(AttachKind.Gallery, AttachKind.File)

/** 첨부 메뉴 아이콘. */
fun attachIcon(kind: AttachKind): RdIcon = when (kind) {
    // Gallery uses the Image icon and File uses the Folder icon.
    AttachKind.Camera -> RdIcon.Camera
    AttachKind.Gallery -> RdIcon.Image
    AttachKind.File -> RdIcon.Folder
}


/** 입력 캡슐 탭은 포커스가 살아 있을 때만 IME를 재개한다. */
fun shouldShowImeOnTap(hasFocus: Boolean): Boolean = hasFocus
