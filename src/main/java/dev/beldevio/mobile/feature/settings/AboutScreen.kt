package dev.beldevio.mobile.feature.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon

// Company site, opened in the external browser.
private const val URL_SITE = "https://studio.example"

/**
 * 更多 → 關於。品牌區（mark + 名稱 + 版本 `v0.1.2`）、`LEGAL` 區（隱私 / 服務條款，
 * 經 onOpenLegal 開啟）、另一區（公司網站，外開瀏覽器）、版權行。Pure
 * presentation; the version string is a literal, not read from the package
 * at runtime.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onOpenLegal: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colours (c) and text styles (t) come from composition locals supplied by the app theme, and
    // context is needed to start the browser activity.
    val c = LocalRdTokens.current
    val t = LocalRdType.current
    val context = LocalContext.current
    // startActivity can throw (e.g. no browser installed); a failure shows a banner.
    var openFailed by remember { mutableStateOf(false) }
    // Keyed on context, so the lambda is rebuilt only when the context changes. It closes over the
    // openFailed state, so writing that state recomposes the screen.
    val openUrl = remember(context) {
        { url: String ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: Throwable) {
                // The flag stays true until the banner is dismissed, so repeated failures keep
                // showing one banner rather than stacking them.
                openFailed = true
            }
        }
    }

    Column(verticalArrangement = Arrangement.Top, modifier = modifier.fillMaxSize()) {
        // The top bar sits outside the scrolling column, and the body below takes the remaining
        // height through weight(1f), so only the body scrolls.
        RdTopBar(
            title = stringResource(R.string.about_title),
            onBack = onBack,
        )
        // Scrollable body.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // Brand block.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 14.dp),
            ) {
                // A 64 dp tile; its 17 dp corner radius is fixed inside AboutBrandMark and does
                // not scale with size.
                AboutBrandMark(size = 64.dp)
                Text(
                    text = "BeldeVio",
                    style = t.bodyStrong,
                    color = c.text,
                )
                Text(
                    text = "v0.1.2",
                    style = t.faint,
                    color = c.text3,
                )
            }
            // The banner appears between the brand block and the sections, only after a launch has
            // failed.
            if (openFailed) {
                InfoBanner(
                    text = stringResource(R.string.about_open_failed),
                    onDismiss = { openFailed = false },
                )
            }

            // The legal rows open no URL here; they pass the string key "privacy" or "terms" to
            // onOpenLegal, and the caller decides what to show.
            SectionLabel(text = stringResource(R.string.about_section_legal))
            AboutRow(
                icon = RdIcon.Lock,
                title = stringResource(R.string.about_privacy_title),
                subtitle = stringResource(R.string.about_privacy_sub),
                onClick = { onOpenLegal("privacy") },
            )
            AboutRow(
                icon = RdIcon.List,
                title = stringResource(R.string.about_terms_title),
                subtitle = stringResource(R.string.about_terms_sub),
                onClick = { onOpenLegal("terms") },
            )

            SectionLabel(text = stringResource(R.string.about_section_more))
            // This is the only row that uses openUrl, so it is the only path that can set
            // openFailed.
            AboutRow(
                icon = RdIcon.Cloud,
                title = stringResource(R.string.about_site_title),
                subtitle = "studio.example",
                onClick = { openUrl(URL_SITE) },
            )

            Spacer(Modifier.size(16.dp))
            Text(
                text = "© 2026 BeldeVio · studio.example",
                style = t.disclaimer,
                color = c.text3,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp, bottom = 14.dp),
            )
        }
    }
}

/** Brand mark: the app's launcher icon on a white rounded tile. */
@Composable
private fun AboutBrandMark(size: Dp) {
    // Clip is applied before background, so the white fill takes the rounded shape instead of a
    // square.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(17.dp))
            .background(Color.White),
    ) {
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = "BeldeVio",
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * Draws a full-width tappable card with a leading icon, a title, a one-line subtitle and a
 * trailing chevron. Clip comes before clickable, so the ripple stays inside the rounded shape.
 * Padding comes after clickable, so the padded area is part of the touch target.
 */
@Composable
private fun AboutRow(
    icon: RdIcon,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    val c = LocalRdTokens.current
    val t = LocalRdType.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        RdGlyph(icon = icon, tint = c.text2, modifier = Modifier.size(17.dp))
        // weight(1f) gives the text column all the width between the two glyphs, so a long
        // subtitle is cut to one ellipsized line instead of pushing the chevron out.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = t.bodyStrong, color = c.text)
            Text(
                text = subtitle,
                style = t.faint,
                color = c.text3,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
        RdGlyph(icon = RdIcon.Chevron, tint = c.text3, modifier = Modifier.size(13.dp))
    }
}
