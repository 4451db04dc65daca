/*
 * Opens a user's profile page: the signed-in user's own id goes to the native-profile route; any
 * other switches to the native-profile-other route at once (which shows a spinner while loading)
 * and fills viewedProfile from api/v1/me.php?user_id=. A failure leaves the error and no profile.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.CoroutineScope

internal fun openNativeProfile(
    scope: CoroutineScope,
    user: MutableState<UserDto?>,
    viewedProfile: MutableState<UserDto?>,
    nativePage: MutableState<String?>,
    viewedProfileLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    userId: Int
) {
    // The signed-in user's own id opens the own profile page, which needs no load.
    if (userId == user.value?.id) {
        nativePage.value = "native-profile"
        return
    }
    viewedProfileLoading.value = true
    nativePage.value = "native-profile-other"
    scope.launchSafely {
        try {
            val response = ApiClient.api.me(userId)
            viewedProfile.value = response.user.takeIf { response.ok }
            if (!response.ok) error.value = response.message ?: "No se pudo abrir el perfil."
        } catch (e: Exception) {
            error.value = e.message ?: "No se pudo abrir el perfil."
        } finally {
            viewedProfileLoading.value = false
        }
    }
}
