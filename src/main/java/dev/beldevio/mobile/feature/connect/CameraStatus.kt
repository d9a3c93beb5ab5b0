/*
 * Closed set of camera states: five data-object singletons plus Failed, which carries a string
 * resource id, so a when over CameraStatus can be exhaustive without an else branch.
 */
package dev.beldevio.mobile.feature.connect

import androidx.annotation.StringRes

/** Camera availability status. */
internal sealed interface CameraStatus {

    /**
     * Holds no data, so every reference to Idle is the same instance.
     */
    data object Idle : CameraStatus

    /** No CAMERA permission yet. */
    data object NoPermission : CameraStatus

    /** CAMERA permission permanently denied. */
    data object PermissionPermanentlyDenied : CameraStatus

    /** No usable camera. */
    data object NoCamera : CameraStatus

    /** Camera is ready. */
    data object Ready : CameraStatus

    /** Camera failed; [reasonRes] is a string resource describing why. */
    data class Failed(@StringRes val reasonRes: Int) : CameraStatus
}
