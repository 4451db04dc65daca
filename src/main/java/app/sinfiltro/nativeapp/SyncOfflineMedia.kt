/*
 * Runs the offline media prefetch for a user's merged posts. Any Throwable is logged as a warning
 * and swallowed, so the caller always continues.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.util.Log

import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto

internal suspend fun syncOfflineMedia(
    context: Context,
    offlineUser: UserDto,
    mergedPosts: List<PostDto>
) {
    try {
        OfflineMediaPrefetcher.sync(context.applicationContext, offlineUser, mergedPosts)
    } catch (error: Throwable) {
        Log.w("SinFiltroOffline", "Sincronizaci\u00f3n multimedia offline incompleta", error)
    }
}
