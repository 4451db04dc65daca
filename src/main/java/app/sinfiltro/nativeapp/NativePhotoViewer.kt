/*
 * The conversation's full-screen photo viewer: the photos and videos attached in the thread, one
 * page each, opened at the chosen one (a view-once item shows alone). A single-finger horizontal
 * swipe moves one page (nativePhotoViewerPointerInput; the pager takes no drags of its own, so a
 * pinch never flips the page); the header shows the place ("2 / 5") and closes the viewer. Only
 * the page the pager settled on shows a video's controls.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.sinfiltro.nativeapp.data.NativeMessageDto

/** The thread's attachments the viewer pages through: shown photos and videos, in order. */
internal fun nativePhotoViewerPages(messages: List<NativeMessageDto>, target: NativePhotoTarget): List<NativePhotoTarget> {
    if (target.isViewOnce) return listOf(target)
    val pages = messages.filter { !it.archivo.isNullOrBlank() && it.ver_una_vez != 1 && it.id > 0 && nativeMessageIsPhotoOrVideo(it) }
        .map { NativePhotoTarget(it.archivo!!, target.groupId, it.id, it.tipo == "video") }
    return if (pages.any { it.messageId == target.messageId }) pages else listOf(target)
}

internal fun nativeMessageIsPhotoOrVideo(msg: NativeMessageDto): Boolean {
    val mime = msg.mime ?: msg.mime_type ?: msg.tipo_mime ?: ""
    return msg.tipo == "imagen" || msg.tipo == "video" || mime.startsWith("image/") || mime.startsWith("video/")
}

@Composable
internal fun NativePhotoViewer(target: NativePhotoTarget, messages: List<NativeMessageDto>, onDismiss: () -> Unit) {
    val pages = nativePhotoViewerPages(messages, target)
    val pagerState = rememberPagerState(pages.indexOfFirst { it.messageId == target.messageId }.coerceAtLeast(0)) { pages.size }
    val viewerScope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(
                pagerState,
                Modifier.fillMaxSize().pointerInput(pages) { nativePhotoViewerPointerInput(pages, pagerState, viewerScope) },
                userScrollEnabled = false,
            ) { page -> NativePhotoViewerPageContent(page, pages, pagerState) }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (target.isViewOnce) "Contenido de una sola vista" else "${pagerState.currentPage + 1} / ${pages.size}",
                    color = Color.White, modifier = Modifier.weight(1f).padding(start = 8.dp),
                )
                TextButton(onClick = onDismiss) { Text("Cerrar", color = Color.White) }
            }
        }
    }
}

@Composable
internal fun NativePhotoViewerPage(target: NativePhotoTarget, isSettled: Boolean) {
    SinfGenericMedia(
        target.path, "chat", Modifier.fillMaxSize(), showControls = isSettled && target.isVideo, maximized = true,
        contentDescription = if (target.isVideo) "Vídeo ${target.messageId}" else "Foto ${target.messageId}",
    )
}
