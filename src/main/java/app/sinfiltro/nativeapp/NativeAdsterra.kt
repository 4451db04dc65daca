/*
 * Builds a small HTML page for one of three ad slots and shows it in a WebView embedded in
 * Compose, either bare or inside a labeled card. adsterraHtml picks the slot markup by position
 * and wraps it in a page with a transparent, centered, non-scrolling body. NativeAdsterraWebView
 * sizes the view by position and loads that page, and NativeAdsterraInlineSlot adds a caption
 * above it. The WebView's tag holds the position it last loaded, so the update step can skip a
 * reload when the position has not changed.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Color as AndroidColor
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.ranges.coerceIn

/**
 * The position is clamped to 1..3 before choosing, so 0 or -4 get slot 1 and 7 gets the 300x250
 * banner.
 */
private fun adsterraHtml(position: Int): String {
    val slot = when (position.coerceIn(1, 3)) {
        1 -> """
            <script async="async" data-cfasync="false" src="https://ads.example/21/YOUR_NATIVE_AD_KEY"></script>
            <div id="container-YOUR_NATIVE_AD_KEY"></div>
        """.trimIndent()

        // The first script sets the global atOptions that the loader script reads, so the two tags
        // must stay in this order.
        2 -> """
            <script>atOptions={'key':'YOUR_BANNER_320X50_KEY','format':'iframe','height':50,'width':320,'params':{}};</script>
            <script src="https://ads.example/22/YOUR_BANNER_320X50_KEY"></script>
        """.trimIndent()

        else -> """
            <script>atOptions={'key':'YOUR_BANNER_300X250_KEY','format':'iframe','height':250,'width':300,'params':{}};</script>
            <script src="https://ads.example/22/YOUR_BANNER_300X250_KEY"></script>
        """.trimIndent()
    }

    // The #container rule matches the div id in slot 1 and stretches it to full width; the flex
    // body with hidden overflow centers banners without scrollbars.
    return """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1"><style>html,body{margin:0;padding:0;background:transparent;color:white;font-family:Arial,sans-serif;overflow:hidden;display:flex;align-items:center;justify-content:center;min-height:100%;}#container-YOUR_NATIVE_AD_KEY{width:100%;}</style></head><body>$slot</body></html>"""
}

@Composable
fun NativeAdsterraWebView(
    position: Int,
    modifier: Modifier = Modifier
) {
    // Position is not clamped here: 2 gives 70dp, 3 gives 270dp, and every other value, including
    // 1, gives 220dp.
    val height = when (position) {
        2 -> 70.dp
        3 -> 270.dp
        else -> 220.dp
    }

    // remember keyed on position keeps the same lambda across recompositions, and AndroidView runs
    // the factory only once, when it first creates the view.
    val factory: (Context) -> WebView = remember(position) {
        { context ->
            WebView(context).apply {
                setBackgroundColor(AndroidColor.TRANSPARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.loadsImagesAutomatically = true
                settings.javaScriptCanOpenWindowsAutomatically = true
                settings.mediaPlaybackRequiresUserGesture = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                webChromeClient = WebChromeClient()
                webViewClient = WebViewClient()
                // The tag records which slot this view is showing, so update can compare against
                // it later.
                tag = position
                // A base URL gives the page an https origin, and with mixed content never allowed,
                // http resources are not loaded.
                loadDataWithBaseURL(
                    "https://app.example/",
                    adsterraHtml(position),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    }

    // Reloads only when the view is showing a different slot
    val update: (WebView) -> Unit = remember(position) {
        { webView ->
            if (webView.tag != position) {
                // The tag is set before loading, so later updates with the same position do
                // nothing.
                webView.tag = position
                webView.loadDataWithBaseURL(
                    "https://app.example/",
                    adsterraHtml(position),
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    }

    // The WebView's transparent background lets the dark background and rounded clip applied here
    // show around and behind the ad.
    AndroidView(
        factory = factory,
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF17171D)),
        update = update
    )
}

@Composable
fun NativeAdsterraInlineSlot(position: Int) {
    // Clip and background come before the inner 10dp padding, so the card color also fills the
    // space around the label and ad.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF17171D))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The bottom padding leaves a 7dp gap between the caption and the ad.
        Text(
            text = "PUBLICIDAD",
            color = Color.LightGray,
            fontSize = 10.sp,
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 7.dp)
        )
        // fillMaxWidth makes the ad span the card's width inside its 10dp padding.
        NativeAdsterraWebView(
            position = position,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
