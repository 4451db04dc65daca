/*
 * One step back through the native pages: the last page on the back stack becomes the current
 * one, or the feed (null) when the stack is empty. The suppress flag tells MainActivity's page
 * tracker not to push the page being left, so going back never grows the stack.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun goBackNativePage(
    nativePageBackStack: SnapshotStateList<String>,
    nativePage: MutableState<String?>,
    suppressNextNativePagePush: MutableState<Boolean>
) {
    suppressNextNativePagePush.value = true
    nativePage.value = nativePageBackStack.removeLastOrNull()
}
