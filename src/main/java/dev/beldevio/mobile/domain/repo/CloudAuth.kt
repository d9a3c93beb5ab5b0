package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.domain.model.AuthCall
import dev.beldevio.mobile.domain.model.Captcha
import dev.beldevio.mobile.domain.model.CloudGet
import dev.beldevio.mobile.domain.model.CloudTokens

/** Cloud sign-in and authenticated access. */
interface CloudAuth {
    /** Fetch a captcha for the sign-in code request. */
    suspend fun captcha(): AuthCall<Captcha>

    /** Request a sign-in code to the e-mail address. */
    suspend fun requestCode(email: String, captchaId: String, captchaAnswer: String): AuthCall<Unit>

    /** Verify the code: bearer tokens, or a failure reason. */
    suspend fun verify(email: String, code: String, deviceName: String): AuthCall<CloudTokens>

    /** Rotate the refresh token. */
    suspend fun refresh(refreshToken: String): AuthCall<CloudTokens>

    /** Server-side revoke of the refresh token. */
    suspend fun logout(refreshToken: String): AuthCall<Unit>

    /** One authenticated GET against [path] with the access token. */
    suspend fun get(path: String, accessToken: String): CloudGet
}
