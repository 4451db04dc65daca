/*
 * Shows one post full screen inside a dialog window. It first makes that window black, edge to
 * edge and immersive, then picks a way to show the post: audio, a single image for group posts, a
 * carousel pager, the publication player, a video player, a plain image or text. It shares state
 * with the caller only through the MutableState holders. A vertical swipe puts a neighbouring post
 * into viewerPost, Cerrar clears it, a tap toggles viewerControlsVisible, and the bottom bar's
 * comment prompt opens a sheet that turns off swipes and removes the bottom bar. A change of post
 * resets the drag, expanded and sheet state.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.sinfiltro.nativeapp.data.PostDto
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The caller owns every MutableState and MutableIntState passed in here; this class only reads and
 * writes them, so each write shows up wherever else those holders are observed.
 */
internal class RootIndexViewerContent(
  private val selectedPost: PostDto,
  private val darkMode: Boolean,
  private val posts: List<PostDto>,
  private val viewerExpanded: MutableState<Boolean>,
  private val viewerCommentSheetOpen: MutableState<Boolean>,
  private val viewerPost: MutableState<PostDto?>,
  private val viewerControlsVisible: MutableState<Boolean>,
  private val context: Context,
  private val initialViewerPost: PostDto?,
  private val onViewerClosed: () -> Unit,
  private val onLike: (PostDto) -> Unit,
  private val coinAmount: MutableIntState,
  private val coinPost: MutableState<PostDto?>,
) {
  @Composable
  operator fun invoke() {
    val viewerView: View = LocalView.current
    // The parent is a DialogWindowProvider only when this content sits in a dialog; otherwise
    // viewerWindow is null, all window setup is skipped and onDispose does nothing.
    val viewerWindow = (viewerView.parent as? DialogWindowProvider)?.window
    // The effect is keyed on the window, so it runs again only if the hosting window changes;
    // disposal removes only the listener and leaves the window flags as they were set.
    DisposableEffect(viewerWindow) {
      // Keeps the dialog window black, edge to edge and in immersive mode.
      viewerWindow?.let {
        it.setBackgroundDrawable(ColorDrawable(android.graphics.Color.BLACK))
        // A dim amount of zero together with clearing FLAG_DIM_BEHIND stops the dialog from
        // darkening whatever lies behind it.
        it.setDimAmount(0f)
        it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        it.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // With decor fitting turned off, content can draw under the status and navigation bars
        // instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(it, false)
        it.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        it.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        it.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The attributes object is changed and then assigned back, because the window applies new
        // attributes when they are set.
        val params = it.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.TOP or Gravity.START
        it.attributes = params
        it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        it.decorView.setPadding(0, 0, 0, 0)
        it.decorView.layoutParams = it.decorView.layoutParams.apply {
          width = ViewGroup.LayoutParams.MATCH_PARENT
          height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // With BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, a swipe from the edge shows the bars only
        // for a moment, and the listener below hides them again.
        val insetsController = WindowInsetsControllerCompat(it, it.decorView)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // The older systemUiVisibility flags are set next to the insets controller, so both the
        // new and the deprecated visibility paths request immersive mode.
        val immersiveFlags =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        it.decorView.systemUiVisibility = immersiveFlags
        // Hide the system bars again whenever they come back.
        it.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
          val statusVisible = (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
          // A bar counts as visible when its hide bit is clear; for example, visibility 0 means
          // both bars are showing, so the hide is scheduled.
          val navVisible = (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
          if (statusVisible || navVisible) {
            // The hide is posted to the decor view's queue instead of being run inside the
            // visibility callback itself.
            it.decorView.post {
              insetsController.hide(WindowInsetsCompat.Type.systemBars())
              it.decorView.systemUiVisibility = immersiveFlags
            }
          }
        }
        // The bars are hidden at once and hidden again after the view's message queue is
        // processed, once the window set up above has been laid out.
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        it.decorView.post { insetsController.hide(WindowInsetsCompat.Type.systemBars()) }
      }
      onDispose {
        viewerWindow?.decorView?.setOnSystemUiVisibilityChangeListener(null)
      }
    }
    // The bars hidden above come back once the viewer leaves the screen.
    ShowSystemBarsOnDispose(viewerWindow)
    // The carousel is parsed again only when the post id or its description changes, not on every
    // recomposition.
    val viewerCarousel = remember(selectedPost.id, selectedPost.descripcion) {
      parseNativeFeedCarousel(
                selectedPost.descripcion,
              )
    }
    // The page count never drops below 1, so the pager state stays valid; the pager itself is
    // shown only when the carousel is not empty.
    val viewerPageCount = {
      max(viewerCarousel.size, 1)
    }
    val viewerPagerState = rememberPagerState(pageCount = viewerPageCount)
    val viewerBackground = if (darkMode) Color(0xFF222222) else Color.Black
    // This is -1 when the selected post is not in posts; both swipe guards then fail, because -1 >
    // 0 is false and -1 is not in 0 until size - 1.
    val currentPostIndex = remember(posts, selectedPost.id) {
      posts.indexOfFirst { it.id == selectedPost.id }
    }
    // The drag total is kept per post id, so a new post starts from a fresh accumulator.
    val viewerVerticalDrag = remember(selectedPost.id) {
      mutableFloatStateOf(0f)
    }
    // A change of post also resets the expanded flag and closes the comment sheet, so these do not
    // carry over from the previous post.
    LaunchedEffect(selectedPost.id) {
      viewerVerticalDrag.floatValue = 0f
      viewerExpanded.value = false
      viewerCommentSheetOpen.value = false
    }
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(viewerBackground)
        .pointerInput(selectedPost.id, currentPostIndex, posts.size, viewerCommentSheetOpen.value) {
          // The sheet flag is one of the pointerInput keys, so opening the sheet restarts this
          // block, which then returns at once and installs no drag detector.
          if (viewerCommentSheetOpen.value) return@pointerInput
          // A long vertical swipe moves to the neighbouring post.
          detectVerticalDragGestures(
              onDragEnd = {
                val drag = viewerVerticalDrag.floatValue
                when {
                  // The drag total decides the move. A total of -150 at index 3 selects posts[2].
                  // A total of +150 at index 3 in a list of five selects posts[4]. Anything
                  // between -108 and 108 keeps the current post, and the total is reset to 0
                  // either way.
                  drag < -108f && currentPostIndex > 0 -> viewerPost.value = posts[currentPostIndex - 1]
                  drag > 108f && currentPostIndex in 0 until posts.size - 1 -> viewerPost.value = posts[currentPostIndex + 1]
                }
                viewerVerticalDrag.floatValue = 0f
              },
              onDragCancel = {
                viewerVerticalDrag.floatValue = 0f
              },
              onVerticalDrag = { _, dragAmount ->
                viewerVerticalDrag.floatValue = viewerVerticalDrag.floatValue + dragAmount
              },
            )
        },
    ) {
      Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
          .fillMaxSize()
          .background(viewerBackground)
          .pointerInput(selectedPost.id) {
            // A tap anywhere on the media toggles both overlay bars. This detector is keyed only
            // on the post id, so it stays in place while the sheet is open.
            detectTapGestures(onTap = { viewerControlsVisible.value = !viewerControlsVisible.value })
          },
      ) {
        val mediaUrl = selectedPost.media_url
        // The branches are checked in order, so the first match wins. An audio post never reaches
        // the carousel check, and a post with a carousel is shown as a pager even if its URL ends
        // in .sin.
        when {
          selectedPost.tipo.equals("audio", ignoreCase = true) -> {
            NativeFeedAudioPublication(selectedPost, Modifier.fillMaxSize(), {})
          }
          // A post with a positive group_id or group_external shows only its media_url as one
          // image, or its description as text, and ignores any carousel.
          selectedPost.group_id > 0 || selectedPost.group_external -> {
            BoxWithConstraints(
              modifier = Modifier.fillMaxSize().background(viewerBackground),
              contentAlignment = Alignment.Center,
            ) {
              if (mediaUrl != null) {
                // The image is sized to the exact constraints that BoxWithConstraints measured, so
                // it fills the whole available area.
                SinFiltroPublicationImage(mediaUrl, "Imagen completa de la publicaci\u00f3n", Modifier.size(maxWidth, maxHeight))
              } else {
                Text(
                  text = selectedPost.descripcion.ifBlank { "SIN/FILTRO" },
                  modifier = Modifier.padding(24.dp),
                  color = Color.White,
                )
              }
            }
          }
          viewerCarousel.isNotEmpty() -> {
            Box(modifier = Modifier.fillMaxSize().background(viewerBackground)) {
              // Each page is keyed by its carousel entry, or by its index when no entry exists for
              // that page.
              HorizontalPager(
                state = viewerPagerState,
                modifier = Modifier.fillMaxSize(),
                key = { page -> viewerCarousel.getOrNull(page) ?: page },
              ) { page ->
                Box(
                  contentAlignment = Alignment.Center,
                  modifier = Modifier.fillMaxSize().background(viewerBackground),
                ) {
                  SinFiltroPublicationImage(viewerCarousel[page], "Imagen completa de la publicaci\u00f3n", Modifier.fillMaxSize())
                }
              }
              // The dot indicator appears only when there is more than one image; a single image
              // gets no dots.
              if (viewerCarousel.size > 1) {
                Row(
                  horizontalArrangement = Arrangement.spacedBy(5.dp),
                  verticalAlignment = Alignment.CenterVertically,
                  modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.34f))
                    .padding(horizontal = 9.dp, vertical = 6.dp),
                ) {
                  viewerCarousel.indices.forEach { index ->
                    val selected = viewerPagerState.currentPage == index
                    Box(
                      modifier = Modifier
                        .size(if (selected) 7.dp else 5.dp)
                        .clip(CircleShape)
                        .background(if (selected) Color.White else Color.White.copy(alpha = 0.48f)),
                    )
                  }
                }
              }
            }
          }
          // Protected media and ".sin" files go through the publication player.
          selectedPost.media_protected ||
              selectedPost.media_kind.equals("sin", ignoreCase = true) ||
              mediaUrl?.substringBefore('?')?.substringBefore('#')?.endsWith(".sin", ignoreCase = true) == true -> {
            // The URL test drops the query and the fragment before checking the extension, so
            // "a/b.sin?x=1#y" becomes "a/b.sin" and still counts as a match.
            SinfPublicationPlayer(
              postId = selectedPost.id,
              modifier = Modifier.fillMaxSize(),
              fullscreen = true,
              mediaUrl = mediaUrl ?: "",
              origin = "visor",
            )
          }
          selectedPost.media_kind.equals("video", ignoreCase = true) && mediaUrl != null -> {
            // The player is given the result of absoluteUrl, pointed at the configured origin, not
            // the raw media_url. It plays as soon as it is built, muted or not as the feed's
            // setting says, and releases its player when the post leaves the viewer.
            val videoUri = playableVideoUri(mediaUrl)
            val backdrop by produceState<Bitmap?>(null, videoUri) {
              value = withContext(Dispatchers.IO) { loadViewerVideoBackdropFrame(videoUri) }
            }
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
              ViewerPublicationVideo(videoUri, backdrop, Modifier.size(maxWidth, maxHeight))
            }
          }
          // The last media branch shows any remaining URL as one image, whatever its media_kind.
          mediaUrl != null -> {
            SinFiltroPublicationImage(mediaUrl, "Imagen completa de la publicaci\u00f3n", Modifier.fillMaxSize())
          }
          else -> {
            // A post with no media shows its description in large bold text, or "SIN/FILTRO" when
            // the description is blank.
            Text(
              text = selectedPost.descripcion.ifBlank { "SIN/FILTRO" },
              modifier = Modifier.padding(24.dp),
              color = Color.White,
              fontSize = 22.sp,
              fontWeight = FontWeight.Bold,
            )
          }
        }
      }
      // The top bar stays in the composition while hidden and fades in and out with
      // viewerControlsVisible.
      AnimatedVisibility(
        visible = viewerControlsVisible.value,
        modifier = Modifier.align(Alignment.TopCenter),
        enter = fadeIn(),
        exit = fadeOut(),
      ) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          modifier = Modifier.fillMaxWidth().padding(16.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Closing clears viewerPost and both sheet and expanded flags. It calls onViewerClosed
          // only when the viewer was opened with an initialViewerPost.
          Surface(color = Color(0x8C000000),
            shape = RoundedCornerShape(999.dp),
            onClick = {
              viewerPost.value = null
              viewerExpanded.value = false
              viewerCommentSheetOpen.value = false
              if (initialViewerPost != null) {
                onViewerClosed()
              }
            },
          ) { Text(text = "Cerrar",
            modifier = Modifier.padding(9.dp),
            color = Color.White,
          ) }
          // Pantalla only flips the shared viewerExpanded flag; the reset effect above sets it
          // back to false whenever the post changes.
          Surface(color = Color(0x8C000000),
            shape = RoundedCornerShape(999.dp),
            onClick = { viewerExpanded.value = !viewerExpanded.value },
          ) { Text(text = "Pantalla",
            modifier = Modifier.padding(9.dp),
            color = Color.White,
          ) }
          // The counter is 1-based, so currentPage 0 of a three-image carousel shows "1/3".
          if (viewerCarousel.size > 1) {
            Text(
              text = "${viewerPagerState.currentPage + 1}/${viewerCarousel.size}",
              color = Color.White,
            )
          }
        }
      }
      // While the sheet is open the bottom bar is removed from the composition, not just faded
      // out, so its buttons cannot receive taps behind the sheet.
      if (!viewerCommentSheetOpen.value) {
        AnimatedVisibility(
          visible = viewerControlsVisible.value,
          modifier = Modifier.align(Alignment.BottomCenter),
          enter = fadeIn(),
          exit = fadeOut(),
        ) {
          // The comment prompt opens the sheet; the coin button starts a gift of one coin for
          // this post and the like button passes it to onLike.
          CommentBarContent(selectedPost, viewerCommentSheetOpen, coinAmount, coinPost, { post -> post?.let(onLike) }, darkMode)
        }
      }
      if (viewerCommentSheetOpen.value) {
        // While the sheet is open, Back closes the sheet instead of leaving the viewer; the
        // handler exists only during that time.
        BackHandler(enabled = true) {
          viewerCommentSheetOpen.value = false
        }
        // The scrim covers the whole viewer and closes the sheet on any tap. A null indication
        // gives no ripple, and its own interaction source is remembered across recompositions.
        Box(
          modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.58f))
            .clickable(
              interactionSource = remember { MutableInteractionSource() },
              indication = null,
              onClick = { viewerCommentSheetOpen.value = false },
            ),
        )
        // The sheet enters and leaves by a full-height offset (it), so it slides in from below the
        // bottom edge and back out the same way.
        AnimatedVisibility(
          visible = viewerCommentSheetOpen.value,
          modifier = Modifier.align(Alignment.BottomCenter),
          enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
          exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(),
        ) {
          val sheetTextColor = if (darkMode) Color.White else Color.Black
          // The sheet takes 60% of the viewer's height and uses dark or light colours to match
          // darkMode.
          Surface(
            color = if (darkMode) Color(0xFF222222) else Color.White,
            shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.6f),
          ) {
            Column(
              verticalArrangement = Arrangement.spacedBy(12.dp),
              modifier = Modifier.padding(16.dp),
            ) {
              Text(text = "Comentarios", color = sheetTextColor, fontWeight = FontWeight.Bold)
              // The sheet body shows the post's description under the Comentarios heading, then
              // the post's comments with their input bar.
              Text(text = selectedPost.descripcion, color = sheetTextColor)
              NativePublicationComments(selectedPost.id, darkMode)
            }
          }
        }
      }
    }
  }
}
