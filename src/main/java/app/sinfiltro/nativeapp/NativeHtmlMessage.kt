/*
 * Draws a group's HTML + CSS message (tipo=html) as the page it is: its markup and style in a
 * small WebView inside the bubble, with scripts left off as a WebView starts.
 */
package app.sinfiltro.nativeapp

import android.webkit.WebView
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
internal fun NativeHtmlMessage(html: String) {
    AndroidView(
        factory = { WebView(it) },
        modifier = Modifier.size(256.dp, 160.dp).semantics { contentDescription = "Mensaje HTML" },
        update = { view ->
            if (view.tag != html) {
                view.tag = html
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        },
    )
}
