/*
 * Callback that stores the chosen photo target in shared state, replacing any previous one.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

internal class SetPhotoViewerTarget(
    private val photoViewerTargetState: MutableState<NativePhotoTarget?>,
) : (NativePhotoTarget) -> Unit {
    override fun invoke(target: NativePhotoTarget) {
        photoViewerTargetState.value = target
    }
}
