/*
 * Turns taps on a voice message's track into seeks. Each tap's x position becomes a fraction of
 * the element's width. That fraction goes to seekToFraction along with every playback state
 * holder, which are passed through untouched. Taps are ignored in single-playback mode or while
 * the element has no width.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.media3.exoplayer.ExoPlayer

import java.io.File

import kotlinx.coroutines.Job

internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.detectVoiceTapGestures(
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
	detectTapGestures { pos ->
		if (!singlePlayback && size.width > 0) {
			// When mirrored, the position counts from the right edge: with width 200 and a tap at
			// x 50, raw is 150 and the fraction 0.75.
			val raw = if (mirrorIncoming) size.width - pos.x else pos.x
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
