package dev.beldevio.mobile.ui

import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.MainActivity
import dev.beldevio.stubs.update.UpdateStub
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The update banner on home, with rd-debug.json pointing the app at the update stand-in. The app
 * is created lazily, and the file is written before anything asks for it, so BeldeVioApp reads it.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class UpdateBannerTest {
    private val releases = UpdateStub(apkSize = 512 * 1024).also {
        // Robolectric keeps the app's external files beside external-cache.
        val files = File(Environment.getExternalStorageDirectory().parentFile, "external-files/Android/data/dev.beldevio.mobile")
        files.mkdirs()
        File(files, AppGraph.DEBUG_FILE).writeText("""{ "updateApi": "${it.api}" }""")
    }
    @get:Rule val rule = createEmptyComposeRule()

    @After fun down() = releases.close()

    private fun shown(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test fun bannerFindsDownloadsAndAsksToInstall() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("New version available · ${releases.tag}")
            rule.onAllNodesWithText("Update now")[0].performClick()
            shown("Download complete. Ready to install.")
            rule.onAllNodesWithText("Install")[0].performClick()
            shown("Allow installing unknown apps", substring = true)
        }
    }
}
