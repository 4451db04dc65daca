/*
 * Small text helpers shared by screens: server paths made absolute against the API origin, and
 * display names stripped of markup (tags such as font blocks, HTML entities, repeated spaces).
 */
package app.sinfiltro.nativeapp

import android.text.Html
import app.sinfiltro.nativeapp.data.ApiClient
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * A blank path gives null; an absolute URL comes back unchanged, and "uploads/a.jpg" becomes
 * "<origin>/uploads/a.jpg".
 */
internal fun absoluteUrl(path: String): String? {
    val trimmed = path.trim()
    if (trimmed.isEmpty()) return null
    return ApiClient.API_ORIGIN.toHttpUrl().resolve(trimmed)?.toString()
}

@JvmName("absoluteUrlOf")
internal fun String.absoluteUrl(): String? = absoluteUrl(this)

internal fun cleanNativeDisplayName(name: String): String =
    Html.fromHtml(name.replace(Regex("<[^>]*>"), ""), Html.FROM_HTML_MODE_LEGACY).toString()
        .replace(Regex("\\s+"), " ")
        .trim()
