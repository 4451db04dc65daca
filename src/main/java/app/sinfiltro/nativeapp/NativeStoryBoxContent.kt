/*
 * Draws one page of a story viewer: a blurred glow, a centred column with the logo, an optional
 * group-story author header, circular media with a progress ring and tap zones, a like pill, a
 * comments button and a bottom-sheet comments panel. The class holds no state of its own. It reads
 * and writes the MutableState and MutableIntState holders and the Animatable passed into its
 * constructor. Navigation changes `index`, while likes and comments are handled by coroutines
 * launched in the supplied `scope`. `invoke` takes a BoxWithConstraintsScope, so the caller must
 * call it inside a BoxWithConstraints, and every size here is derived from that scope's
 * constraints.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.view.LayoutInflater
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.sinfiltro.nativeapp.data.NativeStoryCommentDto
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

/**
 * Groups everything one story page needs, so the composable body can be called as
 * `content(scope)`. The holders are shared with the caller: writes to `index`, `liked`, `likes`,
 * `showStoryComments` and the comment holders are visible outside and trigger recomposition there.
 * `isSinStory` is checked before `isNativeVideoStory`, so if both are true the media is drawn by
 * SinfGenericMedia and the player view is not created.
 */
internal class NativeStoryBoxContent(
    private val interactionsEnabled: Boolean,
    private val showStoryComments: MutableState<Boolean>,
    private val story: NativeStoryItem,
    private val items: List<NativeStoryItem>,
    private val index: MutableIntState,
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val liked: MutableState<Boolean>,
    private val likes: MutableIntState,
    private val context: Context,
    private val onDeleteCurrent: ((NativeStoryItem) -> Unit)?,
    private val isSinStory: Boolean,
    private val isNativeVideoStory: Boolean,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val storyVideoUrl: String,
    private val storyVideoPlayer: ExoPlayer,
    private val storyComments: MutableState<List<NativeStoryCommentDto>>,
    private val storyCommentsLoading: MutableState<Boolean>,
    private val storyCommentDraft: MutableState<String>,
    private val storyCommentSending: MutableState<Boolean>,
) {
    /**
     * Runs with the BoxWithConstraintsScope as receiver, so `align` and `maxWidth`/`maxHeight`
     * refer to the enclosing box.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) = with(boxScope) {
        // Takes the smallest of three limits so the square media fits both dimensions. On a
        // 400×800 dp box the limits are 344, 576 and 520 dp, giving 344 dp. On a 1000×1200 dp box
        // they are 860, 864 and 520 dp, so the 520 dp cap wins.
        val imageSize = minOf(boxScope.maxWidth * 0.86f, boxScope.maxHeight * 0.72f, 520.dp)
        
        // Decorative glow, emitted first so it sits behind the column. It has a fixed 440 dp size
        // that does not follow `imageSize`, so it may be larger or smaller than the media.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(440.dp)
                .blur(82.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0x554B236F),
                            Color(0x22200D36),
                            Color.Transparent,
                        ),
                    ),
                    CircleShape,
                ),
        )
        // The whole column is blurred by 9 dp while the comments sheet is open, so the story
        // recedes behind the panel. The blur returns to 0 dp when the sheet closes.
        Column(
            modifier =
                Modifier
                    .width(imageSize)
                    .wrapContentHeight()
                    .blur(if (showStoryComments.value) 9.dp else 0.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.sinfiltro_story_logo),
                contentDescription = "Logo de SinFiltro",
                modifier = Modifier.size(64.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(10.dp))
            // The author header and title appear only for group stories. Other stories go straight
            // from the logo to the media.
            if (story.groupStory) {
                Row(
                    modifier = Modifier
                        .width(imageSize)
                        .padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // A blank avatar URL falls back to a translucent circle with a person icon of
                    // the same 32 dp size, so the row layout does not shift.
                    if (story.authorAvatar.isNotBlank()) {
                        SinfGenericMedia(story.authorAvatar, "avatar", Modifier.size(32.dp).clip(CircleShape), true, false)
                    } else {
                        Box(modifier = Modifier.size(32.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.16f)), contentAlignment = Alignment.Center) {
                            Icon(imageVector = Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(17.dp), tint = Color.White)
                        }
                    }
                    Column(modifier = Modifier.weight(1f).padding(start = 9.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // A blank author name is shown as "Integrante". `publishedAt` is shown as
                        // given, with no formatting.
                        Text(text = story.authorName.ifBlank { "Integrante" }, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(text = story.publishedAt, color = Color.White.copy(alpha = 0.62f), fontSize = 10.sp, maxLines = 1)
                    }
                    // The delete button needs both the story's `canDelete` flag and a non-null
                    // callback, so a caller can hide deletion by passing null.
                    if (story.canDelete && onDeleteCurrent != null) {
                        // The click lambda is remembered, keyed on the callback and the story, so
                        // a new lambda is built only when one of them changes. The callback
                        // receives this page's `story`.
                        IconButton(onClick = remember(onDeleteCurrent, story) { { onDeleteCurrent(story) } }, modifier = Modifier.size(34.dp)) {
                            Icon(imageVector = Icons.Filled.Delete, contentDescription = "Eliminar historia", tint = Color.White)
                        }
                    }
                }
                // The title is shown only when it is not blank and is cut off after two lines.
                if (story.title.isNotBlank()) {
                    Text(text = story.title, color = Color.White, fontSize = 12.sp, maxLines = 2, modifier = Modifier.width(imageSize).padding(horizontal = 12.dp, vertical = 3.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            // This square is the media area. The glyphs drawn inside it stack in order: the media,
            // then the progress ring, then the transparent tap row on top.
            Box(
                modifier =
                    Modifier
                        .size(imageSize)
                        .pointerInput(index.intValue, items) {
                            // The handler is keyed on `index.intValue` and `items`, so its pointer
                            // block restarts with fresh values whenever the story changes or the
                            // list is replaced.
                            detectStoryDrag(
                                items = items,
                                onClose = onClose,
                                storyIndex = index,
                            )
                        },
                contentAlignment = Alignment.Center,
            ) {
                // Media is inset 20 dp inside the square, which leaves room for the progress ring
                // that is drawn around the full square.
                if (isSinStory) {
                    Box(
                        modifier =
                            Modifier
                                .size(imageSize - 20.dp)
                                .clip(CircleShape),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        SinfGenericMedia(
                            story.url,
                            "historia",
                            Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // A 1.38× zoom happens inside the parent's circle clip, so the
                                    // media's edges are cut away and the circle is filled edge to
                                    // edge.
                                    scaleX = 1.38f
                                    scaleY = 1.38f
                                },
                            true,
                        )
                    }
                } else if (isNativeVideoStory) {
                    // Video uses the same inset circle as the other branches. The blur backdrop is
                    // placed under the player so something shows before the first frame arrives.
                    Box(modifier = Modifier.size(imageSize - 20.dp).clip(CircleShape), contentAlignment = Alignment.TopStart) {
                        StoryVideoBlurBackdrop(storyVideoUrl, Modifier.fillMaxSize())
                        // The factory is remembered per player instance. It inflates a PlayerView
                        // from a layout and attaches the given ExoPlayer. The view only renders;
                        // it does not own the player.
                        AndroidView(
                            factory = remember(storyVideoPlayer) { { ctx: Context ->
                                (LayoutInflater.from(ctx).inflate(R.layout.sinf_avatar_player_view, null, false) as PlayerView).apply {
                                    // Hides the playback controls, so taps reach the Compose tap
                                    // zones instead of the player UI.
                                    useController = false
                                    // Zoom mode fills the view and crops the overflow, in the same
                                    // way as Crop for images.
                                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                    // A transparent shutter lets the blurred backdrop underneath
                                    // show until video frames are drawn.
                                    setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                                    // Keeps the last frame on screen when the player is reset,
                                    // which avoids a blank flash between clips.
                                    setKeepContentOnPlayerReset(true)
                                    player = storyVideoPlayer
                                }
                            } },
                            modifier = Modifier.fillMaxSize().graphicsLayer {
                                scaleX = 1.38f
                                scaleY = 1.38f
                            },
                            onRelease = remember { { view: PlayerView -> view.player = null } },
                            update = remember(storyVideoPlayer) { { view: PlayerView ->
                                view.player = storyVideoPlayer
                                // `update` runs on recomposition and reapplies the player and
                                // resize mode, so a different `storyVideoPlayer` is picked up
                                // without recreating the view.
                                view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            } },
                        )
                    }
                } else {
                    Box(
                        modifier =
                            Modifier
                                .size(imageSize - 20.dp)
                                .clip(CircleShape),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Images load through the authenticated loader returned by
                        // `rememberAuthenticatedImageLoader`. Crop fills the square before the
                        // zoom and the circle clip are applied.
                        AsyncImage(
                            model = story.url,
                            contentDescription = "Historia",
                            imageLoader = rememberAuthenticatedImageLoader(),
                            modifier =
                                Modifier
                                    .fillMaxSize()
                                    .graphicsLayer {
                                        scaleX = 1.38f
                                        scaleY = 1.38f
                                    },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                // Progress ring: faint full circle with the elapsed part drawn on top.
                Canvas(Modifier.fillMaxSize()) {
                    // The stroke is centred on its path, so the arc is inset by half its width and
                    // shrunk by one full width to stay inside the canvas.
                    val strokeWidth = 2.5.dp.toPx()
                    val radiusPadding = strokeWidth / 2f
                    // Progress maps linearly to degrees. A value of 0.25 gives a 90° sweep from 12
                    // o'clock (-90°) clockwise to 3 o'clock, and 1.0 closes the circle.
                    val sweep = progress.value * 360f
                    drawArc(
                        color = Color.White.copy(alpha = 0.34f),
                        startAngle = -90f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(radiusPadding, radiusPadding),
                        size = Size(size.width - strokeWidth, size.height - strokeWidth),
                        style = Stroke(width = strokeWidth),
                    )
                    // Reading `progress.value` inside the draw block means the ring redraws as the
                    // Animatable advances. The round cap gives the elapsed arc rounded ends.
                    drawArc(
                        color = Color.White,
                        startAngle = -90f,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = Offset(radiusPadding, radiusPadding),
                        size = Size(size.width - strokeWidth, size.height - strokeWidth),
                        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                    )
                }
                // Left half goes to the previous story, right half to the next one (or closes at the end).
                Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Left half of the media area. At the first story (index 0) a tap does
                    // nothing; it does not close the viewer.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable(
                                    remember { MutableInteractionSource() },
                                    indication = null,
                                ) {
                                    if (index.intValue > 0) {
                                        index.intValue = index.intValue - 1
                                    }
                                },
                    )
                    // Right half of the media area. With three items, a tap at index 2 equals
                    // `lastIndex`, so it calls `onClose` instead of advancing.
                    Box(
                        modifier =
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clickable(
                                    remember { MutableInteractionSource() },
                                    indication = null,
                                ) {
                                    if (index.intValue < items.lastIndex) {
                                        index.intValue = index.intValue + 1
                                    } else {
                                        onClose()
                                    }
                                },
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // The like pill is drawn only when interactions are enabled. Its colour and glyph
            // follow `liked`, and the count follows `likes`.
            if (interactionsEnabled) Surface(
                onClick = {
                    scope.launchSafely { likeStory(story, context, liked, likes) }
                },
                shape = CircleShape,
                color = if (liked.value) Color(0xB8391028) else Color(0xB20F1218),
                contentColor = Color.White,
                shadowElevation = 8.dp,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = if (liked.value) "♥" else "♡", fontSize = 23.sp, color = Color.White)
                    Spacer(Modifier.width(5.dp))
                    Text(text = likes.intValue.toString(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // The comments button is aligned to the outer box's bottom rather than placed in the
        // column, so it stays 56 dp above the bottom edge whatever the media size.
        if (interactionsEnabled) Box(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 56.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Surface(
                onClick = {
                    showStoryComments.value = true
                    // Comments are fetched only once, on first opening.
                    if (storyComments.value.isEmpty() && !storyCommentsLoading.value) {
                        scope.launchSafely { loadStoryComments(story, context, storyComments, storyCommentsLoading) }
                    }
                },
                shape = CircleShape,
                color = Color(0xB20F1218),
                contentColor = Color.White,
                shadowElevation = 8.dp,
                border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
            ) {
                Row(modifier = Modifier.padding(horizontal = 15.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "💬", fontSize = 13.sp)
                    Spacer(Modifier.width(7.dp))
                    Text(text = "Ver comentarios", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // The comments sheet is composed only while `showStoryComments` is true. Closing it
        // removes it from composition, but the holders keep the loaded comments and the draft.
        if (interactionsEnabled && showStoryComments.value) {
            // An IME bottom inset greater than zero is treated as the keyboard being shown.
            val keyboardVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
            // The dimmed backdrop covers the whole box, and tapping it closes the sheet.
            // `imePadding` lifts its bottom edge above the keyboard.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .background(Color(0x33000000))
                    .clickable(remember { MutableInteractionSource() }, indication = null) { showStoryComments.value = false },
                contentAlignment = Alignment.BottomCenter,
            ) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .fillMaxHeight(if (keyboardVisible) 1f else 0.78f)
                        // Swallows taps so they don't reach the dismissing backdrop.
                        .clickable(remember { MutableInteractionSource() }, indication = null) {},
                    shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
                    color = Color(0xE9161420),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
                    shadowElevation = 8.dp,
                ) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Row(modifier = Modifier.padding(horizontal = 26.dp, vertical = 18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Column {
                                Text(text = "Comentarios", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                // `authorName` is used raw here, without the "Integrante" fallback
                                // used in the header.
                                Text(text = "Historia de ${story.authorName}", color = Color.White.copy(alpha = 0.66f), fontSize = 10.sp)
                            }
                            Surface(onClick = { showStoryComments.value = false }, shape = CircleShape, color = Color.White.copy(alpha = 0.10f)) {
                                Text(text = "×", color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp))
                            }
                        }
                        // The list takes the leftover height between the header and the input row,
                        // so the input row stays pinned at the bottom of the sheet.
                        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(horizontal = 26.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // The loading text takes priority over the empty message. Comments
                            // already in the list still render below "Cargando...".
                            if (storyCommentsLoading.value) item { Text(text = "Cargando...", color = Color.White.copy(alpha = 0.68f), fontSize = 11.sp) }
                            else if (storyComments.value.isEmpty()) item { Text(text = "No hay comentarios", color = Color.White.copy(alpha = 0.68f), fontSize = 11.sp) }
                            // Items are keyed by `id`, and LazyColumn requires keys to be unique,
                            // so two comments with the same id in the list cannot be shown
                            // together.
                            items(storyComments.value, key = { it.id }) { comment ->
                                Surface(shape = RoundedCornerShape(15.dp), color = Color.White.copy(alpha = 0.055f), border = BorderStroke(1.dp, Color.White.copy(alpha = 0.07f))) {
                                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 11.dp)) {
                                        Text(text = comment.nombre, color = Color.White.copy(alpha = 0.70f), fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                                        Text(text = comment.comentario, color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                                    }
                                }
                            }
                        }
                        Row(modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The field is disabled while a comment is sending, so the draft
                            // cannot change while `sendStoryComment` is using it.
                            OutlinedTextField(value = storyCommentDraft.value, onValueChange = { storyCommentDraft.value = it }, placeholder = { Text("Escribe tu comentario...", color = Color.White.copy(alpha = 0.42f), fontSize = 11.sp) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(22.dp), enabled = !storyCommentSending.value)
                            // `sendStoryComment` gets the scope and all the comment holders, and
                            // it launches and updates them itself. The button is enabled only when
                            // the draft has non-blank text and nothing is being sent, so a
                            // whitespace-only draft cannot be submitted.
                            TextButton(onClick = {
                                sendStoryComment(scope, story, storyCommentDraft, storyCommentsLoading, storyCommentSending, storyComments, context)
                            }, enabled = storyCommentDraft.value.isNotBlank() && !storyCommentSending.value) {
                                Text(text = if (storyCommentSending.value) "Enviando..." else "Enviar", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}
