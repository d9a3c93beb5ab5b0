package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Suppress("ktlint:standard:enum-entry-name-case")
@Serializable
enum class SessionSnapshotSessionsItemStatus {
  idle,
  planning,
  running,
  awaitingConfirm,
  done,
  failed,
  cancelled,
}
