/*
 * Renders a text button that hides the native notifications view by setting the shared flag to
 * false, with no server call.
 */
package app.sinfiltro.nativeapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
fun DismissNotificationsButton(showNativeNotifications: MutableState<Boolean>) {
    TextButton(onClick = {
        showNativeNotifications.value = false
    }) {
        Text(stringResource(R.string.app_modal_dismiss_button))
    }
}
