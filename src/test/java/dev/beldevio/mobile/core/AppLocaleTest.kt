package dev.beldevio.mobile.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.R
import dev.beldevio.mobile.domain.model.AppLang
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLocaleTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun wrapGivesTheChosenLanguagesText() {
        AppLocale.switch(app, AppLang.ZH)
        assertEquals("关于", AppLocale.wrap(app).getString(R.string.about_title))
        AppLocale.switch(app, AppLang.EN)
        assertEquals("About", AppLocale.wrap(app).getString(R.string.about_title))
    }
}
