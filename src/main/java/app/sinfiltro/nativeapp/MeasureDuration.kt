/*
 * Returns what probeAudioDurationMs reports for the file.
 */
package app.sinfiltro.nativeapp

import java.io.File

internal suspend fun measureDuration(file: File): Long = probeAudioDurationMs(file)
