/*
 * Renders a button that asks the server to mark every notification read, then closes the
 * notifications view.
 */
package app.sinfiltro.nativeapp

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

@Composable
fun MarkAllReadButton(scope: CoroutineScope, showNativeNotifications: MutableState<Boolean>) {
    TextButton(onClick = {
        scope.launchSafely { markAllNotificationsAsRead() }
        showNativeNotifications.value = false
    }) {
        Text(stringResource(R.string.mark_all_notifications_read_action))
    }
}
