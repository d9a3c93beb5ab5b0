/*
 * Enumerates icon identifiers as plain constants with no attached data, so a case names an icon
 * without holding its image.
 */
package dev.beldevio.mobile.designsystem

// ── Icon enum ─────────────────────────────────────────────────────────────────
enum class RdIcon {
  Menu, Back, Check, Cross, Warn, Chevron, Dot, Laptop,
  Cloud, Bell, Clock, Gear, Eye, Download, List, Activity,
  Scan, Mic, Camera, Send, Plus, Timer, Lock, Offline,
  Refresh, Close, Copy, Stop, Inbox, ChevronDown, Folder,
  Chat, Search, Flashlight, Image, Trash, NewNote
}
