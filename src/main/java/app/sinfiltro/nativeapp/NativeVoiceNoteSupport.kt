/*
 * What the speed-chip voice player (the NativeChatVoicePlayer overload with `mine` and `custom`)
 * calls around it: the view model that hands it a note's file from the voice cache, the forum's
 * dark-mode flag and aurora tones, the router that knows which player's play/pause is current,
 * the light and aurora colours, the delete button of a custom voice and the store that removes it.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import java.io.File

/** Keeps, per note path, the file it was resolved to in the voice cache. */
class NativeAppViewModel : ViewModel() {
    private val helperFiles = HashMap<String, File>()

    /** The note's file if it was resolved before and is still there. */
    fun resolvedHelperFile(path: String): File? = helperFiles[path]?.takeIf { it.isFile }

    /** The note's file from the voice cache, fetched there first if needed; null when it can't be had. */
    suspend fun cachedHelperFile(path: String, context: Context): File? =
        runCatching { resolveOrDownloadVoiceFile(context, path, 0, 0) }.getOrNull()?.also { helperFiles[path] = it }
}

/** Whether the forum pages are drawn dark. */
val LocalNativeForumDarkMode = staticCompositionLocalOf { false }

/** The aurora tones by index (0 to 2), softer in dark mode. */
@Composable
internal fun rememberNativeAuroraTone(darkMode: Boolean): (Int) -> Color = remember(darkMode) {
    val tones = if (darkMode) listOf(Color(0xFF2FC9A2), Color(0xFF3D6BDB), Color(0xFF8A57E0))
    else listOf(Color(0xFF38F5C5), Color(0xFF477CFF), Color(0xFF9B63FF))
    val tone: (Int) -> Color = { index -> tones[Math.floorMod(index, tones.size)] }
    tone
}

/** The voice player whose play/pause is current: the last one registered, until it unregisters. */
internal object NativeVoiceToggleRouter {
    private var token: Any? = null
    private var isPlaying: (() -> Boolean)? = null
    private var toggle: (() -> Boolean)? = null

    @Synchronized
    fun register(token: Any?, isPlaying: () -> Boolean, toggle: () -> Boolean) {
        this.token = token
        this.isPlaying = isPlaying
        this.toggle = toggle
    }

    @Synchronized
    fun unregister(token: Any?) {
        if (this.token !== token) return
        this.token = null
        isPlaying = null
        toggle = null
    }
}

internal fun nativeLightBorder(darkMode: Boolean) = if (darkMode) Color(0xFF3A3F4B) else Color(0xFFD5D8E0)

internal fun nativeLightPrimary(darkMode: Boolean) = if (darkMode) Color(0xFFB9C4FF) else Color(0xFF6656C8)

internal fun nativeAuroraInk(darkMode: Boolean) = if (darkMode) Color(0xFFF1F3FA) else Color(0xFF171A22)

internal fun nativeAuroraSubtle(darkMode: Boolean) = if (darkMode) Color(0xB3F1F3FA) else Color(0xA6171A22)

@Composable
internal fun NoteDeleteIconButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(Icons.Filled.Delete, contentDescription = "Eliminar nota de voz", tint = Red) }
}

internal object NativeGroupsStore {
    /** Deletes a custom voice kept on the device: the file itself, or its copy in the voice cache. */
    fun removeCustomVoice(context: Context, path: String) {
        val file = File(path).takeIf { it.isFile } ?: voiceCacheFileFor(context, path, 0, 0)
        file?.delete()
    }
}
