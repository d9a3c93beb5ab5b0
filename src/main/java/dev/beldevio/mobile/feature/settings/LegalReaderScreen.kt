/*
 * Shows one legal page, chosen by the LegalDoc value, in an in-app WebView with JavaScript and
 * local file access turned off, under a top bar with a back action. Three pieces of state, all
 * reset when doc changes, drive what is drawn: loading controls a spinner over the page,
 * loadFailed swaps the WebView for an error panel, and retryCount keys the WebView so a retry
 * builds a new one. The WebView's client callbacks write that state, and Compose redraws from it.
 * A separate openFailed flag shows a banner when the external browser cannot be launched.
 */
package dev.beldevio.mobile.feature.settings

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.designsystem.LocalRdTokens

/**
 * Show a legal page inside the app in a locked-down WebView, with a
 * retry and an "open in browser" fallback when loading fails.
 */
@Composable
fun LegalReaderScreen(
    doc: LegalDoc,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    // The design tokens supply the amber colour of the error banner and the text2 colour of the
    // spinner.
    val t = LocalRdTokens.current
    val ctx = LocalContext.current
    // The same URL feeds both the WebView load and the open-in-browser intent, so the two
    // fallbacks always point at the same page.
    val url = remember(doc) { legalUrlOf(doc) }
    val title = stringResource(
        if (doc == LegalDoc.PRIVACY) R.string.about_privacy_title
        else R.string.about_terms_title,
    )

    // Starts as true so the spinner shows from the first frame until a WebView callback clears it.
    var loading by remember(doc) { mutableStateOf(true) }
    var loadFailed by remember(doc) { mutableStateOf(false) }
    // Bump this counter to force AndroidView to discard the existing
    // WebView instance and run `factory` again. Used by the
    // "Try again" button.
    var retryCount by remember(doc) { mutableStateOf(0) }
    // Surface failures from "open in browser" so the user knows their
    // tap didn't do anything.
    var openFailed by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RdTopBar(title = title, onBack = onBack)

        // This banner is independent of the load state and can appear on top of the error panel
        // after a failed browser launch; dismissing it only clears openFailed.
        if (openFailed) {
            InfoBanner(
                text = stringResource(R.string.about_open_failed),
                onDismiss = { openFailed = false },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }

        if (loadFailed) {
            // Replace the failed WebView with an error state that gives
            // the user two ways out:
            //  (a) Retry the in-app fetch;
            //  (b) Open the URL in the device's browser.
            Column(
                modifier = Modifier.fillMaxSize().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // While this panel is shown, the else branch has left the composition, so the old
                // WebView has already been released through onRelease.
                InfoBanner(text = stringResource(R.string.legal_load_failed), color = t.amber)
                RdButton(
                    label = stringResource(R.string.c_retry),
                    primary = true,
                    onClick = {
                        // Flip the failure flag and bump the retry
                        // counter. The counter is the `key` around
                        // AndroidView, so Compose tears the old WebView
                        // down and constructs a fresh one.
                        loadFailed = false
                        loading = true
                        retryCount += 1
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when ctx is not an
                // Activity context. If no app can handle the URL, the launch fails and the
                // runCatching below sets openFailed instead of crashing.
                RdButton(
                    label = stringResource(R.string.legal_open_in_browser),
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Best-effort only; a failed launch just shows
                        // the banner.
                        runCatching { ctx.startActivity(intent) }
                            .onFailure { openFailed = true }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // weight(1f) gives the page all of the column's height left below the top bar and any
            // banner.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Wrap AndroidView in `key(doc, retryCount)` so a new doc or
                // a bump of retryCount makes Compose throw the existing WebView
                // away and call `factory` again.
                key(doc, retryCount) {
                    AndroidView(
                        factory = { viewCtx ->
                            WebView(viewCtx).apply {
                                // Lock down: no file:// or content://
                                // access, no JS, no DOM storage, and
                                // mixed content is never allowed.
                                settings.apply {
                                    // Only plain page rendering is needed, so script execution is
                                    // turned off along with the storage and local-access settings
                                    // below.
                                    javaScriptEnabled = false
                                    allowFileAccess = false
                                    allowContentAccess = false
                                    domStorageEnabled = false
                                    mixedContentMode =
                                        android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                    // Pinch-to-zoom stays available for dense legal text, while
                                    // the next line hides the on-screen zoom buttons.
                                    builtInZoomControls = true
                                    displayZoomControls = false
                                }
                                // These callbacks run on the UI thread and write Compose state
                                // directly, which triggers recomposition of the spinner or the
                                // error panel.
                                webViewClient = object : WebViewClient() {
                                    // Clears the spinner even when the page loaded only partly. A
                                    // main-frame failure is handled by onReceivedError, which sets
                                    // loadFailed.
                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        loading = false
                                    }

                                    override fun onReceivedError(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                        error: WebResourceError?,
                                    ) {
                                        // Only a main-frame failure counts as a load failure. For
                                        // example, a missing image on the page leaves
                                        // isForMainFrame false, so the text stays visible. A null
                                        // request also compares as not true and is ignored.
                                        if (request?.isForMainFrame == true) {
                                            loadFailed = true
                                            loading = false
                                        }
                                    }
                                }
                                // Drive the spinner off `onProgressChanged`
                                // as well.
                                webChromeClient = object : WebChromeClient() {
                                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                        // Progress runs from 0 to 100, so reaching 100 hides the
                                        // spinner even if onPageFinished has not fired yet.
                                        if (newProgress >= 100) loading = false
                                    }
                                }
                                // The load starts only after both clients are attached, so its
                                // first progress, finish and error events reach the handlers
                                // above.
                                loadUrl(url)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        // Destroy the WebView when it leaves the
                        // composition.
                        onRelease = { it.destroy() },
                    )
                }
                // The Box stacks the spinner on top of the WebView, centred, and removes it once
                // loading becomes false.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(20.dp)
                            .align(Alignment.Center),
                        color = t.text2,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
    }
}
