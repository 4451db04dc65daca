/*
 * Holds one app-wide Compose state flag, false until something sets it.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.mutableStateOf

internal object NativeStoryBlurState { val active = mutableStateOf(false) } // blur en historias
