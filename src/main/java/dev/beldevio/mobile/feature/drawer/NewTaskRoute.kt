/*
 * The three destinations for a new task, chosen by newTaskRoute.
 */
package dev.beldevio.mobile.feature.drawer

enum class NewTaskRoute { LOCAL_CHAT, REMOTE_TASK, GO_CONNECT }
