/*
 * Turns horizontal drags across a voice message's track into continuous seeks. Every drag movement
 * maps the pointer's x to a fraction of the width. That fraction goes, with all playback state
 * holders, to seekToFraction, so the position follows the finger. Nothing happens in
 * single-playback mode or while the width is zero.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

import kotlinx.coroutines.Job

internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectVoiceDragGestures(
	singlePlayback: Boolean,
	mirrorIncoming: Boolean,
	exoPlayer: androidx.compose.runtime.MutableState<ExoPlayer?>,
	prepared: androidx.compose.runtime.MutableState<Boolean>,
	failed: androidx.compose.runtime.MutableState<Boolean>,
	durationMs: androidx.compose.runtime.MutableLongState,
	privateVoice: Boolean,
	scope: kotlinx.coroutines.CoroutineScope,
	endedNotified: androidx.compose.runtime.MutableState<Boolean>,
	countdownSec: androidx.compose.runtime.MutableState<Int>,
	countdownJob: androidx.compose.runtime.MutableState<Job?>,
	playerToken: Any,
	playing: androidx.compose.runtime.MutableState<Boolean>,
	context: Context,
	progress: androidx.compose.runtime.MutableFloatState,
	positionMs: androidx.compose.runtime.MutableLongState,
	loading: androidx.compose.runtime.MutableState<Boolean>,
	resolvedFile: androidx.compose.runtime.MutableState<File?>,
	path: String,
	groupId: Int,
	messageId: Int,
	onEnded: () -> Unit,
) {
	detectHorizontalDragGestures { change, _ ->
		if (!singlePlayback && size.width > 0) {
			// Consuming each movement keeps other gesture handlers from also acting on this drag.
			change.consume()
			// The drag position is not clamped here, so a finger past an edge can give a fraction
			// below 0 or above 1. Mirrored with width 300, x 300 gives fraction 0.
			val raw = if (mirrorIncoming) size.width - change.position.x else change.position.x
			val fraction = raw / size.width
			seekToFraction(
				singlePlayback,
				exoPlayer,
				prepared,
				failed,
				durationMs,
				privateVoice,
				scope,
				endedNotified,
				countdownSec,
				countdownJob,
				playerToken,
				playing,
				context,
				progress,
				positionMs,
				loading,
				resolvedFile,
				path,
				groupId,
				messageId,
				onEnded,
				fraction,
			)
		}
	}
}
