package dev.beldevio.mobile.components

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.designsystem.BeldeVioTheme
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.darkBg
import dev.beldevio.mobile.designsystem.lightBg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h240dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComponentScreenshotTest {

    /** Draws an InfoBanner, an RdButton and a LiveChip on the theme's background and saves the PNG under target/. */
    private fun shot(dark: Boolean): Bitmap {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            BeldeVioTheme(darkTheme = dark) {
                Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp)) {
                    InfoBanner(text = "The desktop is offline; showing the last snapshot.", color = amber, onDismiss = {})
                    RdButton(label = "Reconnect", onClick = {}, modifier = Modifier.padding(top = 12.dp))
                    LiveChip(label = "Cloud", color = LocalRdTokens.current.infoBlue, modifier = Modifier.padding(top = 12.dp))
                }
            }
        }
        ShadowLooper.idleMainLooper()
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target/screenshots").mkdirs()
        File("target/screenshots/components-${if (dark) "dark" else "light"}.png").outputStream().use {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return bmp
    }

    /** Share of pixels whose luminance sits far from the background's: the drawn text and edges. */
    private fun contrastShare(bmp: Bitmap, bgLum: Double): Double {
        var far = 0
        for (y in 0 until bmp.height) for (x in 0 until bmp.width) {
            val c = bmp.getPixel(x, y)
            val lum = (0.299 * (c shr 16 and 0xFF) + 0.587 * (c shr 8 and 0xFF) + 0.114 * (c and 0xFF)) / 255
            if (Math.abs(lum - bgLum) > 0.5) far++
        }
        return far.toDouble() / (bmp.width * bmp.height)
    }

    @Test
    fun componentsDrawReadableTextInBothThemes() {
        val dark = shot(dark = true)
        val light = shot(dark = false)
        // The corner shows the theme's background; text in the text token stands far off it.
        assertEquals(darkBg.toArgb(), dark.getPixel(dark.width - 2, dark.height - 2))
        assertEquals(lightBg.toArgb(), light.getPixel(light.width - 2, light.height - 2))
        assertTrue(contrastShare(dark, 0.08) > 0.002)
        assertTrue(contrastShare(light, 0.97) > 0.002)
    }
}
