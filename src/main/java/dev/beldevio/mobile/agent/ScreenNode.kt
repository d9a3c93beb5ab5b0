/*
 * One node of a captured screen: what Screens.capture reads off an accessibility node, with its
 * children in screen order. A data class, so maskSensitive can copy it with text hidden.
 */
package dev.beldevio.mobile.agent

/**
 * 一格：角色（类名最后一段）、正文、描述、viewId、各个旗标与勾选态、屏上位置和子格。
 * checked 为 null 表示这一格本来就不能勾选。
 */
data class ScreenNode(
    val role: String,
    val text: String?,
    val desc: String?,
    val viewId: String?,
    val clickable: Boolean,
    val scrollable: Boolean,
    val editable: Boolean,
    val password: Boolean,
    val enabled: Boolean,
    val checked: Boolean?,
    val selected: Boolean,
    val bounds: ScreenBounds?,
    val children: List<ScreenNode>,
)
