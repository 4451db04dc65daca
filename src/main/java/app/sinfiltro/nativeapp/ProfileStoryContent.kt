/*
 * Renders the story editor card where a picked photo or video is previewed, trimmed and uploaded
 * to the user's profile. All state lives in the MutableState parameters owned by the caller, so
 * every write here changes what the caller sees, and clearing selectedStoryUri is how the editor
 * is dismissed. A video goes through a fixed order: thumbnails and duration arrive, a range is
 * chosen, and a Media3 Transformer exports the clip. Its path lands in exportedClipPath. A photo
 * skips export and is marked ready at once. Only once exportedClipPath is set does the title field
 * appear, with the upload that prepends the new story to profileStoryItems.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.sinfiltro.nativeapp.data.UserDto
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the card from shared state and writes user actions straight back into it. The one
 * exception is the upload, which runs in profileStoryScope. It is an extension on
 * BoxWithConstraintsScope so the card height can be taken from the parent's maxHeight.
 */
@Composable
internal fun BoxWithConstraintsScope.ProfileStoryContent(
    darkMode: Boolean,
    selectedStartMs: MutableFloatState,
    selectedEndMs: MutableFloatState,
    playheadMs: MutableFloatState,
    storyPlayer: ExoPlayer?,
    selectedStoryUri: MutableState<Uri?>,
    selectedStoryIsVideo: MutableState<Boolean>,
    mediaUri: Uri,
    storyThumbnails: MutableState<List<Bitmap>>,
    thumbnailError: MutableState<Boolean>,
    videoDurationMs: MutableLongState,
    storyMediaPicker: ManagedActivityResultLauncher<String, Uri?>,
    exportError: MutableState<String?>,
    exportedClipPath: MutableState<String?>,
    isExportingClip: MutableState<Boolean>,
    storyContext: Context,
    activeTransformer: MutableState<Transformer?>,
    storyTitle: MutableState<String>,
    uploadingStory: MutableState<Boolean>,
    profileStoryScope: CoroutineScope,
    profileStoryItems: MutableState<List<NativeStoryItem>>,
    user: UserDto
) {
  // The card is 90% of the parent's width, capped at 420dp, and 80% of its height. The preview box
  // below takes whatever height the controls leave.
  Column(
      modifier = Modifier
          .widthIn(max = 420.dp)
          .fillMaxWidth(0.9f)
          .height(maxHeight * 0.8f)
          .clip(RoundedCornerShape(24.dp))
          .background(if (darkMode) Color(0xFF222222) else Color(0xF20A0A0A))
          .border(
              1.dp,
              if (darkMode) Color(0xFF323232) else Color.White.copy(alpha = 0.16f),
              RoundedCornerShape(24.dp)
          )
          .padding(horizontal = 14.dp, vertical = 12.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
      // Closing only clears the selected URI. Any export or upload already running keeps going,
      // and its callbacks still write into the shared state.
      IconButton(
          onClick = {
            selectedStoryUri.value = null
          }
      ) {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = null,
            tint = Color.White
        )
      }
      Text(
          text = "Editar historia",
          modifier = Modifier.weight(1f),
          color = Color.White,
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold
      )
      // The badge follows selectedStoryIsVideo, not the URI, so the caller must set both together.
      Text(
          text = if (selectedStoryIsVideo.value) "VÍDEO" else "FOTO",
          color = Color.White.copy(alpha = 0.75f),
          fontSize = 10.sp,
          fontWeight = FontWeight.Bold
      )
    }
    Spacer(modifier = Modifier.height(7.dp))
    // weight(1f) makes the preview fill the space left after the fixed header, controls and
    // buttons. This is why the card height is fixed rather than wrapping its content.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.Center
    ) {
      // There are three cases. A video with a player shows a PlayerView, a photo shows the image,
      // and a video whose player is still null shows a spinner.
      if (selectedStoryIsVideo.value && storyPlayer != null) {
        // The factory builds the PlayerView once. The update lambda then reattaches storyPlayer on
        // each recomposition, so a player that changes after the view exists is still shown.
        AndroidView(
            factory = { ctx ->
              PlayerView(ctx).apply {
                player = storyPlayer
                useController = true
                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
              }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it: PlayerView ->
              it.player = storyPlayer
            }
        )
      } else if (!selectedStoryIsVideo.value) {
        AsyncImage(
            model = mediaUri,
            contentDescription = "Foto seleccionada",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
      } else {
        CircularProgressIndicator(color = Color.White)
      }
    }
    if (selectedStoryIsVideo.value) {
      Spacer(modifier = Modifier.height(7.dp))
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
            text = "Seleccionar fragmento",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The selected length is in seconds with one decimal. For example, start 2000 and end 7500
        // give 5.5. It is clamped at zero so a reversed range reads 0.0. The format uses the
        // default locale, so the decimal separator can be a comma.
        val seconds = String.format(
            "%.1f",
            (selectedEndMs.floatValue - selectedStartMs.floatValue).coerceAtLeast(0f) / 1000f
        )
        Text(
            text = "$seconds segundos",
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp
        )
      }
      Spacer(modifier = Modifier.height(7.dp))
      // Thumbnails, an error note and a progress bar are mutually exclusive. An error still lets
      // the range be chosen, since the sliders depend only on the duration.
      if (storyThumbnails.value.isNotEmpty()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(12.dp)),
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
          // Each frame gets an equal weight, so the strip always spans the full width. With 8
          // bitmaps, each takes one eighth of it, less the 2dp gaps.
          for (bitmap in storyThumbnails.value) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Fotograma del vídeo",
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentScale = ContentScale.Crop
            )
          }
        }
      } else if (thumbnailError.value) {
        Text(
            text = "No se pudieron generar las miniaturas, pero puedes seleccionar el fragmento.",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 10.sp
        )
      } else {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            trackColor = Color.White.copy(alpha = 0.15f)
        )
      }
      // The sliders appear only once a positive duration is known. Before that, maxMs would give
      // an empty range.
      if (videoDurationMs.longValue > 0L) {
        // coerceAtLeast(1f) keeps valueRange non-empty. The guard above already excludes 0, so
        // this is a floor only.
        val maxMs = videoDurationMs.longValue.toFloat().coerceAtLeast(1f)
        // The shown values are clamped into 0..maxMs so stale state from a longer video cannot
        // fall outside the range. A start of 12000 with a 9000 ms video is drawn at 9000.
        // onValueChange stores the slider's values unclamped.
        RangeSlider(
            value = selectedStartMs.floatValue.coerceIn(0f, maxMs)..selectedEndMs.floatValue.coerceIn(0f, maxMs),
            onValueChange = {
              selectedStartMs.floatValue = it.start
              selectedEndMs.floatValue = it.endInclusive
            },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            valueRange = 0f..maxMs,
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.White,
                inactiveTrackColor = Color.White.copy(alpha = 0.24f)
            )
        )
        // The labels show the stored start and end truncated to whole milliseconds, not the
        // clamped slider values.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
          Text(
              text = "Inicio " + formatStoryTime(selectedStartMs.floatValue.toLong()),
              color = Color.White.copy(alpha = 0.75f),
              fontSize = 10.sp
          )
          Text(
              text = "Final " + formatStoryTime(selectedEndMs.floatValue.toLong()),
              color = Color.White.copy(alpha = 0.75f),
              fontSize = 10.sp
          )
        }
        // The playhead slider spans the whole video, not just the selection. Dragging it updates
        // playheadMs and seeks the player by the offset from the start, floored at zero. A
        // playhead of 5000 with a start of 2000 seeks to 3000, and any playhead before the start
        // seeks to 0.
        Slider(
            value = playheadMs.floatValue.coerceIn(0f, maxMs),
            onValueChange = {
              playheadMs.floatValue = it
              // Player positions are relative to the start of the selected fragment
              storyPlayer?.seekTo((it - selectedStartMs.floatValue).coerceAtLeast(0f).toLong())
            },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 0f..maxMs,
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = Color.White,
                inactiveTrackColor = Color.White.copy(alpha = 0.2f)
            )
        )
        // The left label repeats the fragment start, not zero, while the right label shows the
        // full video duration.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
          Text(
              text = formatStoryTime(selectedStartMs.floatValue.toLong()),
              color = Color.White.copy(alpha = 0.55f),
              fontSize = 10.sp
          )
          Text(
              text = formatStoryTime(videoDurationMs.longValue),
              color = Color.White.copy(alpha = 0.55f),
              fontSize = 10.sp
          )
        }
      }
    } else {
      Spacer(modifier = Modifier.height(9.dp))
      Text(
          text = "Foto seleccionada",
          color = Color.White,
          fontWeight = FontWeight.SemiBold
      )
    }
    // There are two actions: replace the media or confirm the trim.
    Spacer(modifier = Modifier.height(9.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      // Clearing the URI before launching the picker means the editor is already closed while the
      // system picker is open. It reopens only if the caller sets a new URI from the result.
      OutlinedButton(
          onClick = {
            selectedStoryUri.value = null
            storyMediaPicker.launch("*/*")
          },
          modifier = Modifier.weight(1f),
          border = BorderStroke(1.dp, Color.White.copy(alpha = 0.35f)),
          colors = ButtonDefaults.outlinedButtonColors(
              contentColor = Color.White
          )
      ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          Icon(
              imageVector = Icons.Outlined.Refresh,
              contentDescription = null,
              modifier = Modifier.size(13.dp)
          )
          Text(text = "CAMBIAR", fontSize = 9.sp, fontWeight = FontWeight.Bold)
        }
      }
      // The click does different things by media type. For a photo it just marks the media ready.
      // For a video it starts an export, but only if none is running, none has finished, the
      // duration is known and end is past start. When a clip already exists the button stays
      // enabled and reads LISTO, but clicking does nothing.
      Button(
          onClick = {
            if (!selectedStoryIsVideo.value) {
              exportError.value = null
              // For a photo, exportedClipPath holds the content URI string rather than a file
              // path. Only its non-null value matters, since it reveals the title and upload
              // section. The upload itself uses mediaUri for photos.
              exportedClipPath.value = mediaUri.toString()
            } else if (!isExportingClip.value &&
                exportedClipPath.value == null &&
                videoDurationMs.longValue > 0L &&
                selectedEndMs.floatValue > selectedStartMs.floatValue
            ) {
              // The busy flag is set before any work, so the button is disabled and a second tap
              // cannot start a second export.
              isExportingClip.value = true
              exportError.value = null
              // getExternalFilesDir can return null when external storage is unavailable. In that
              // case the clip goes to the app's cache directory.
              val outputDir = storyContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: storyContext.cacheDir
              outputDir.mkdirs()
              // The millisecond timestamp gives each export a distinct file name, so repeated
              // exports do not overwrite each other.
              val outputFile = File(outputDir, "sinfiltro_story_" + System.currentTimeMillis() + ".mp4")
              // The float range is truncated to whole milliseconds. A start of 1999.8 becomes
              // 1999.
              val clipping = MediaItem.ClippingConfiguration.Builder()
                  .setStartPositionMs(selectedStartMs.floatValue.toLong())
                  .setEndPositionMs(selectedEndMs.floatValue.toLong())
                  .build()
              val clippedItem = MediaItem.Builder().setUri(mediaUri).setClippingConfiguration(clipping).build()
              val editedItem = EditedMediaItem.Builder(clippedItem).build()
              // ProfileClipExportListener clears the busy flag and the stored transformer. Success
              // publishes the output path, which switches the UI to the title field. Failure
              // records the message and deletes the partial file.
              val transformer = Transformer.Builder(storyContext)
                  .addListener(ProfileClipExportListener(outputFile, isExportingClip, activeTransformer, exportedClipPath, exportError))
                  .build()
              // The running transformer is held in shared state from start until a callback or a
              // start failure clears it.
              activeTransformer.value = transformer
              // An exception thrown by start itself is handled like onError: the state is reset, a
              // message is set and the file is deleted. Without this, isExportingClip would stay
              // true and the button would remain disabled.
              runCatching {
                transformer.start(editedItem, outputFile.absolutePath)
              }.onFailure { e ->
                isExportingClip.value = false
                activeTransformer.value = null
                exportError.value = e.message ?: "No se pudo iniciar la exportación."
                outputFile.delete()
              }
            }
          },
          enabled = !isExportingClip.value &&
              (!selectedStoryIsVideo.value ||
                  exportedClipPath.value != null ||
                  (videoDurationMs.longValue > 0L && selectedEndMs.floatValue > selectedStartMs.floatValue)),
          modifier = Modifier.weight(1f),
          colors = ButtonDefaults.buttonColors(
              containerColor = Color.White.copy(alpha = 0.18f),
              contentColor = Color.White,
              disabledContainerColor = Color.White.copy(alpha = 0.07f),
              disabledContentColor = Color.White.copy(alpha = 0.45f)
          )
      ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          // While exporting, the scissors icon becomes a small spinner. The label switches to
          // LISTO once any ready path is set.
          if (isExportingClip.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(13.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
          } else {
            Icon(
                imageVector = Icons.Outlined.ContentCut,
                contentDescription = null,
                modifier = Modifier.size(13.dp)
            )
          }
          Text(
              text = if (exportedClipPath.value != null) "LISTO" else "RECORTAR",
              fontSize = 9.sp,
              fontWeight = FontWeight.Bold
          )
        }
      }
    }
    // This progress bar is indeterminate and has no percentage. It only mirrors isExportingClip.
    if (isExportingClip.value) {
      Spacer(modifier = Modifier.height(7.dp))
      LinearProgressIndicator(
          modifier = Modifier.fillMaxWidth(),
          color = Color.White,
          trackColor = Color.White.copy(alpha = 0.18f)
      )
      Text(
          text = "Generando el archivo de vídeo recortado…",
          color = Color.White.copy(alpha = 0.72f),
          fontSize = 11.sp
      )
    }
    // Everything below, the title and upload, appears only once a ready path exists, whether from
    // a finished export or a confirmed photo.
    exportedClipPath.value?.let {
      Spacer(modifier = Modifier.height(8.dp))
      Text(
          text = if (selectedStoryIsVideo.value) {
            "Fragmento guardado en el almacenamiento de la aplicación."
          } else {
            "Foto lista para continuar."
          },
          color = Color.White.copy(alpha = 0.78f),
          fontSize = 11.sp
      )
      Spacer(modifier = Modifier.height(10.dp))
      // The title is cut to its first 100 characters on every change, so pasting 150 characters
      // keeps 100. The placeholder is drawn in the decoration box only while the field is empty.
      BasicTextField(
          value = storyTitle.value,
          onValueChange = {
            storyTitle.value = it.take(100)
          },
          modifier = Modifier
              .fillMaxWidth()
              .clip(RoundedCornerShape(12.dp))
              .background(Color.White.copy(alpha = 0.1f))
              .padding(horizontal = 13.dp, vertical = 12.dp),
          singleLine = true,
          textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
          decorationBox = { innerTextField ->
            if (storyTitle.value.isEmpty()) {
              Text(text = "Título de la historia", color = Color.White.copy(alpha = 0.5f), fontSize = 14.sp)
            }
            innerTextField()
          }
      )
      Spacer(modifier = Modifier.height(10.dp))
      // A blank title only shows a toast. The uploadingStory check stops a second tap from
      // launching a second upload before the first coroutine has cleared it.
      Button(
          onClick = {
            if (storyTitle.value.trim().isBlank()) {
              Toast.makeText(storyContext, "Escribe un título para la historia.", Toast.LENGTH_SHORT).show()
            } else if (!uploadingStory.value) {
              // The flag is set synchronously before launching, so the button is disabled within
              // the same frame.
              uploadingStory.value = true
              profileStoryScope.launchSafely {
                try {
                  // The upload takes the exported clip when there is one, else the picked media,
                  // and on success reloads the profile's stories and closes the editor.
                  uploadProfileStory(mediaUri, storyContext, user, exportedClipPath, selectedStoryIsVideo, storyTitle, profileStoryItems, selectedStoryUri, uploadingStory)
                  // After a successful upload the title is cleared; a failed one keeps the editor
                  // and its title.
                  if (selectedStoryUri.value == null) storyTitle.value = ""
                } finally {
                  // In the finally block, the flag is cleared whether the upload succeeds or
                  // throws, so the button becomes usable again.
                  uploadingStory.value = false
                }
              }
            }
          },
          enabled = !uploadingStory.value && !storyTitle.value.trim().isBlank(),
          modifier = Modifier.fillMaxWidth(),
          colors = ButtonDefaults.buttonColors(
              containerColor = Color.White,
              contentColor = Color(0xFF222222),
              disabledContainerColor = Color.White.copy(alpha = 0.35f)
          )
      ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          Text(text = if (uploadingStory.value) "SUBIENDO" else "SUBIR HISTORIA", fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
          if (uploadingStory.value) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color(0xFF222222), strokeWidth = 2.dp)
          } else {
            Icon(imageVector = Icons.Outlined.Upload, contentDescription = null, modifier = Modifier.size(16.dp))
          }
        }
      }
    }
    // Export errors appear below everything else. They stay until a new photo confirmation or a
    // new export clears exportError.
    exportError.value?.let { error ->
      Spacer(modifier = Modifier.height(8.dp))
      Text(
          text = "Error al exportar: $error",
          color = Color(0xFFFFB4AB),
          fontSize = 11.sp
      )
    }
  }
}

/** A time in milliseconds as minutes and seconds, e.g. 75500 as "1:15". */
internal fun formatStoryTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1000L
    return "%d:%02d".format(seconds / 60L, seconds % 60L)
}
