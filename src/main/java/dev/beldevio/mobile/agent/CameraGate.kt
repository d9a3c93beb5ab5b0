/*
 * Two-way verdict: request permission first, or go ahead and shoot.
 */
package dev.beldevio.mobile.agent

/** veredito do gate da câmera */
enum class CameraGate {
    AskPermission,
    Shoot,
}
