/*
 * Re-checks a group's access and stores a copy of the item in the given state, with is_member set
 * from the fresh answer, while that state still holds the group.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.NativeGroupItemDto

internal suspend fun refreshGroupAccess(
    item: NativeGroupItemDto,
    selectedGroupActionState: MutableState<NativeGroupItemDto?>,
) {
    // Any failure becomes null, which counts as not a member.
    val response = runCatching { ApiClient.api.groupAccessInfo(item.id) }.getOrNull()
    // An options panel closed meanwhile (an action already taken on the group) stays closed.
    if (selectedGroupActionState.value?.id != item.id) return
    selectedGroupActionState.value = item.copy(
        is_member = response != null && response.ok && (response.is_member || response.is_creator),
    )
}
