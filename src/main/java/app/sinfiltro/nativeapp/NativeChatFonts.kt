/*
 * Turns raw chat text into a styled AnnotatedString and shows a font picker dialog. The composable
 * decodes escaped angle brackets and CRLF, splits the text at font blocks, and hands each piece to
 * appendRichSegment, which styles URLs and, optionally, mentions. Font families load
 * asynchronously through NativeChatFontManager into Compose state. When a load finishes, the
 * remembered string rebuilds, because its keys include the default family and the size of the
 * tag-family map. The picker dialog fetches the font catalog, then preloads each font so its
 * content can preview it.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.sinfiltro.nativeapp.data.NativeFontDto

// Formats chat text: `<f=key>...</f>` blocks get their font, links and (optionally) @mentions are styled.
@Composable
fun rememberFormattedChatText(
    rawText: String,
    defaultFontKey: String?,
    highlightMentions: Boolean,
    linkColor: Color = Color(0xFF1D4ED8),
    mentionColor: Color = Color(0xFF365FCB)
): Pair<AnnotatedString, FontFamily?> {
    val context = LocalContext.current
    // Keyed on defaultFontKey, so a key change resets this to null until the effect below loads
    // the new family.
    val defaultFamily = remember(defaultFontKey) { mutableStateOf<FontFamily?>(null) }
    // Caches loaded families by key across recompositions; entries are only added, so a change in
    // its size signals a new load.
    val tagFamilies = remember { mutableStateMapOf<String, FontFamily>() }

    // Decoding &lt; and &gt; lets escaped tags such as "&lt;f&gt;x&lt;/f&gt;" be parsed as font
    // blocks, by the loader and by the string built below.
    val normalized = remember(rawText) {
        rawText
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("\r\n", "\n")
    }

    // Reruns when the text or the default key changes; a blank key clears the default family.
    LaunchedEffect(rawText, defaultFontKey) {
        if (!defaultFontKey.isNullOrBlank()) {
            // A null result leaves the state untouched, which after a key change means it stays
            // null.
            NativeChatFontManager.loadFontFamily(context, defaultFontKey)?.let {
                defaultFamily.value = it
            }
        } else {
            defaultFamily.value = null
        }
        // Group 1 is the optional key after "=", group 2 the body, matched lazily up to the first
        // "</f>"; (?is) makes the match case-insensitive and lets the body span lines.
        val tagRegex = Regex("(?is)<f(?:\\s*=\\s*([^>\\s]+))?\\s*>([\\s\\S]*?)</f>")
        tagRegex.findAll(normalized).forEach { match ->
            val key = match.groupValues.getOrNull(1)?.trim().orEmpty().ifBlank { defaultFontKey.orEmpty() }
            // Keys already cached are skipped, so a font used by several blocks loads once.
            if (key.isNotBlank() && !tagFamilies.containsKey(key)) {
                NativeChatFontManager.loadFontFamily(context, key)?.let { family ->
                    tagFamilies[key] = family
                }
            }
        }
    }

    // The map is mutated in place, so its size is the key that notices a newly loaded tag family.
    val annotated = remember(normalized, defaultFontKey, defaultFamily.value, tagFamilies.size, highlightMentions) {
        buildAnnotatedString {
            // cursor is the first index of normalized not yet appended.
            var cursor = 0
            val tagRegex = Regex("(?is)<f(?:\\s*=\\s*([^>\\s]+))?\\s*>([\\s\\S]*?)</f>")
            tagRegex.findAll(normalized).forEach { match ->
                if (match.range.first > cursor) {
                    appendRichSegment(
                        segment = normalized.substring(cursor, match.range.first),
                        spanFontFamily = defaultFamily.value,
                        highlightMentions = highlightMentions,
                        linkColor = linkColor,
                        mentionColor = mentionColor
                    )
                }

                // Same fallback as the loader: "<f=Serif>hi</f>" looks up "Serif", while
                // "<f>hi</f>" looks up defaultFontKey; until that family is cached, the default
                // family, possibly null, is used.
                val tagKey = match.groupValues.getOrNull(1)?.trim().orEmpty().ifBlank { defaultFontKey.orEmpty() }
                val inner = match.groupValues.getOrNull(2).orEmpty()
                val fontFamily = tagFamilies[tagKey] ?: defaultFamily.value
                appendRichSegment(
                    segment = inner,
                    spanFontFamily = fontFamily,
                    highlightMentions = highlightMentions,
                    linkColor = linkColor,
                    mentionColor = mentionColor
                )
                // range.last is inclusive, so adding 1 moves past the closing "</f>".
                cursor = match.range.last + 1
            }
            // Any text after the last block also gets the default family.
            if (cursor < normalized.length) {
                appendRichSegment(
                    segment = normalized.substring(cursor),
                    spanFontFamily = defaultFamily.value,
                    highlightMentions = highlightMentions,
                    linkColor = linkColor,
                    mentionColor = mentionColor
                )
            }
        }
    }

    // The second value lets callers apply the default family to the whole text as well.
    return annotated to defaultFamily.value
}

private fun AnnotatedString.Builder.appendRichSegment(
    segment: String,
    spanFontFamily: FontFamily?,
    highlightMentions: Boolean,
    linkColor: Color,
    mentionColor: Color
) {
    // Removes leftover tags of the form <f>, <f=...> or </f> that the block regex did not consume,
    // such as a lone "</f>", so they never show as text.
    val cleanSegment = segment.replace(Regex("(?is)</?f(?:=[^>]*)?>"), "")
    var cursor = 0
    val tokenRegex = if (highlightMentions) {
        Regex("(https?://[^\\s<>\"']+)|((?<![A-Za-z0-9_])@[A-Za-z0-9_./-]+)")
    } else {
        Regex("(https?://[^\\s<>\"']+)")
    }
    tokenRegex.findAll(cleanSegment).forEach { token ->
        if (token.range.first > cursor) {
            // Plain text before a token is wrapped in a font span only when a family is known.
            val before = cleanSegment.substring(cursor, token.range.first)
            if (spanFontFamily != null) {
                withStyle(SpanStyle(fontFamily = spanFontFamily)) { append(before) }
            } else {
                append(before)
            }
        }

        val fullToken = token.value
        if (fullToken.startsWith("http://", ignoreCase = true) || fullToken.startsWith("https://", ignoreCase = true)) {
            // LinkAnnotation.Url makes the text clickable. Its style carries spanFontFamily so the
            // link keeps the segment's font.
            withLink(
                LinkAnnotation.Url(
                    url = fullToken,
                    styles = TextLinkStyles(
                        style = SpanStyle(
                            color = linkColor,
                            fontWeight = FontWeight.Medium,
                            textDecoration = TextDecoration.Underline,
                            fontFamily = spanFontFamily
                        )
                    )
                )
            ) {
                append(fullToken)
            }
        } else if (fullToken.startsWith("@")) {
            withStyle(
                SpanStyle(
                    color = mentionColor,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = spanFontFamily
                )
            ) {
                append(fullToken)
            }
        }
        cursor = token.range.last + 1
    }

    // Text after the last token is styled like the text before tokens.
    if (cursor < cleanSegment.length) {
        val tail = cleanSegment.substring(cursor)
        if (spanFontFamily != null) {
            withStyle(SpanStyle(fontFamily = spanFontFamily)) { append(tail) }
        } else {
            append(tail)
        }
    }
}

@Composable
fun NativeFontPickerDialog(
    selectedFont: String,
    darkMode: Boolean = false,
    onSelectFont: (NativeFontDto?) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Starts from the cached catalog, so the list appears at once when fonts were already fetched.
    val fonts = remember { mutableStateOf(NativeChatFontManager.catalog) }
    // The loading state shows only when nothing is cached yet.
    val isLoading = remember { mutableStateOf(fonts.value.isEmpty()) }
    val errorText = remember { mutableStateOf("") }
    val families = remember { mutableStateMapOf<String, FontFamily>() }

    // Runs once each time the dialog enters composition.
    LaunchedEffect(Unit) {
        if (fonts.value.isEmpty()) {
            isLoading.value = true
        }
        // The fetched catalog replaces the cached list; an empty result counts as failure, so the
        // error message is shown and no fonts are preloaded.
        val catalog = NativeChatFontManager.ensureCatalog(context)
        fonts.value = catalog
        isLoading.value = false
        if (catalog.isEmpty()) {
            errorText.value = "No se pudieron cargar las fuentes del servidor."
            return@LaunchedEffect
        }
        // Families are keyed by dto.archivo, the same key passed to loadFontFamily, and each
        // appears in the map as its load returns.
        catalog.forEach { dto ->
            NativeChatFontManager.loadFontFamily(context, dto.archivo)?.let { family ->
                families[dto.archivo] = family
            }
        }
    }

    // Turning off the platform width lets the Surface below take 90% of the available width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.9f),
            shape = RoundedCornerShape(22.dp),
            color = if (darkMode) Color(0xFF222222) else Color.White,
            contentColor = if (darkMode) Color(0xFFD6D0C5) else Color(0xFF171717),
            tonalElevation = 0.dp,
            shadowElevation = 8.dp
        ) {
            // The content gets the live families map, so it recomposes as previews arrive.
            NativeFontPickerDialogContent(
                selectedFont = selectedFont,
                darkMode = darkMode,
                loading = isLoading.value,
                errorText = errorText.value,
                fonts = fonts.value,
                families = families,
                onDismiss = onDismiss,
                onSelectFont = onSelectFont
            )
        }
    }
}
