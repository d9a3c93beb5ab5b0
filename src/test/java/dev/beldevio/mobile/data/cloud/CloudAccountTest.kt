package dev.beldevio.mobile.data.cloud

import android.app.Application
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.data.store.CloudSessionStoreImpl
import dev.beldevio.mobile.domain.model.AuthCall
import dev.beldevio.mobile.domain.model.CloudSession
import dev.beldevio.stubs.cloud.CloudStub
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudAccountTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private var serverNow = System.currentTimeMillis()
    private val printed = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val stub = CloudStub(plans = mapOf("pro@example.com" to "pro"), clock = { serverNow }, log = { printed += it })

    @Before fun keystore() = AndroidKeyStoreStub.install()
    @After fun close() = stub.close()

    private fun account() = CloudAccount(CloudAuthClient(base = stub.base), CloudSessionStoreImpl(app))
    private fun lastPrinted() = printed.last().substringAfterLast(' ')

    private fun <T> ok(r: AuthCall<T>): T = (r as AuthCall.Ok).value
    private fun failed(r: AuthCall<*>) = (r as AuthCall.Failed).error

    private suspend fun signIn(acct: CloudAccount, email: String): CloudSession {
        val captcha = ok(acct.captcha())
        ok(acct.requestCode(email, captcha.id, lastPrinted()))
        return ok(acct.login(email, lastPrinted(), "Pixel 9"))
    }

    @Test
    fun signInSeePlanAndUsageRefreshAndSignOut() = runBlocking<Unit> {
        val acct = account()
        val captcha = ok(acct.captcha())
        // The captcha is a real image.
        assertNotNull(dataUrlBytes(captcha.image)!!.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
        ok(acct.requestCode(" Pro@Example.com ", captcha.id, lastPrinted()))
        val session = ok(acct.login("Pro@Example.com", lastPrinted(), "Pixel 9"))
        assertEquals("pro@example.com", session.email)
        assertEquals(session, acct.state.value)

        // A fresh account (app restart) restores the sealed session and reads plan and usage.
        val again = account()
        assertEquals("pro", ok(again.subscription()).plan)
        assertEquals(DrawerPlan.PRO, drawerPlan(true, ok(again.subscription())))
        assertEquals(1000.0, ok(again.usage()).creditsLimit, 0.0)

        // Access token lapsed on the server: one AUTH_EXPIRED, refresh, replay; new tokens kept.
        serverNow += 901_000
        assertEquals("pro", ok(again.subscription()).plan)
        val refreshed = again.state.value!!
        assertTrue(refreshed.tokens.accessToken != session.tokens.accessToken)
        assertEquals(refreshed, CloudSessionStoreImpl(app).load())

        // Sign out: server session revoked, store and memory empty.
        again.logout()
        assertNull(again.state.value)
        assertNull(CloudSessionStoreImpl(app).load())
        assertEquals(401, failed(CloudAuthClient(base = stub.base).refresh(refreshed.tokens.refreshToken)).http)
        assertEquals("NO_SESSION", (again.usage() as AuthCall.Failed).error.code)
    }

    @Test
    fun wrongCaptchaWrongCodeAndTooSoonAreWordedByTheServer() = runBlocking<Unit> {
        val acct = account()
        val bad = failed(acct.requestCode("a@example.com", ok(acct.captcha()).id, "xxxx"))
        assertEquals("AUTH_INVALID", bad.code)
        assertEquals("图形验证码不对，换一张再试", bad.message)

        ok(acct.requestCode("a@example.com", ok(acct.captcha()).id, lastPrinted()))
        val code = lastPrinted()
        val soon = failed(acct.requestCode("a@example.com", ok(acct.captcha()).id, lastPrinted()))
        assertEquals(429, soon.http)
        assertTrue(soon.retryAfterSec!! in 1..60)

        val wrong = failed(acct.login("a@example.com", if (code == "000000") "111111" else "000000", "Pixel 9"))
        assertEquals("验证码不对或已过期", wrong.message)
        assertNull(acct.state.value)
        ok(acct.login("a@example.com", code, "Pixel 9"))
    }

    @Test
    fun deadRefreshTokenEndsTheSession() = runBlocking<Unit> {
        val acct = account()
        val s = signIn(acct, "b@example.com")
        // The refresh token is spent elsewhere, then the access token lapses.
        ok(CloudAuthClient(base = stub.base).refresh(s.tokens.refreshToken))
        serverNow += 901_000
        val err = failed(acct.subscription())
        assertEquals(401, err.http)
        assertEquals("登录已失效，请重新登录", err.message)
        assertNull(acct.state.value)
        assertNull(CloudSessionStoreImpl(app).load())
    }

    @Test
    fun unreachableServiceReadsAsOffline() = runBlocking<Unit> {
        stub.close()
        val err = failed(CloudAuthClient(base = stub.base).captcha())
        assertEquals(0, err.http)
        assertEquals("现在连不出去，检查一下网络再试", err.message)
    }
}
