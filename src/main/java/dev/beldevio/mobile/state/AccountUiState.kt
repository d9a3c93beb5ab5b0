package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.Captcha
import dev.beldevio.mobile.domain.model.CloudSubscription
import dev.beldevio.mobile.domain.model.CloudUsage

/**
 * The Account section's UI state. Two faces: signed-out ⇒ the email + code
 * login form; signed-in ⇒ the plan/limit rows. [logoutArmed] carries the
 * two-step log-out UX.
 */
data class AccountUiState(
    val loggedIn: Boolean = false,
    /** True while the saved session is still being restored. */
    val restoring: Boolean = true,
    val email: String = "",
    val deviceName: String = "",
    val subscription: CloudSubscription? = null,
    val usage: CloudUsage? = null,
    val profileLoading: Boolean = false,
    // ---- Login flow ----
    val emailDraft: String = "",
    val captcha: Captcha? = null,
    val captchaBusy: Boolean = false,
    val captchaAnswer: String = "",
    val sending: Boolean = false,
    val codeSent: Boolean = false, // the code field is shown
    val cooldownLeftSec: Int = 0,
    val codeDraft: String = "",
    val loggingIn: Boolean = false,
    /** Transient status/error message. */
    val note: String? = null,
    // ---- Two-step log-out ----
    val logoutArmed: Boolean = false
)
