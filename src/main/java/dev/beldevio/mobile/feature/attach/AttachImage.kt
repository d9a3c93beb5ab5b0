/*
 * Draws an attached image from its stored form: a data URL sent with the question, or an
 * "rbfile:" ref to the copy kept under the app's files. The bytes are decoded off the main thread,
 * and the picture is fitted into the given box with attachImageBox, keeping its aspect ratio.
 * content is laid over the bottom of the picture (a caption), and stands alone while the image is
 * still loading or can't be read.
 */
package dev.beldevio.mobile.feature.attach

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.agent.attachImageBox
import dev.beldevio.mobile.agent.isAttachImageRef
import dev.beldevio.mobile.data.store.AttachFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AttachImage(
    source: String,
    maxWidth: Dp,
    maxHeight: Dp,
    cornerRadius: Dp = 12.dp,
    onPreview: (() -> Unit)? = null,
    content: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    val bitmap by produceState<ImageBitmap?>(null, source) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = if (isAttachImageRef(source)) AttachFiles.of(context).readBytes(source)
                else Base64.decode(source.substringAfter("base64,", ""), Base64.DEFAULT)
                bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
            }.getOrNull()
        }
    }
    val img = bitmap
    if (img == null) {
        content()
        return
    }
    val (w, h) = attachImageBox(img.width.toFloat(), img.height.toFloat(), maxWidth.value, maxHeight.value)
    val shape = RoundedCornerShape(cornerRadius)
    Box(
        Modifier
            .size(w.dp, h.dp)
            .clip(shape)
            .then(if (onPreview != null) Modifier.clickable(onClickLabel = "看大图", onClick = onPreview) else Modifier),
    ) {
        Image(img, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        Box(Modifier.matchParentSize().padding(8.dp), contentAlignment = Alignment.BottomStart) { content() }
    }
}
