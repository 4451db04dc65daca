/*
 * Downloads and caches the signed-in user's profile, feed, chat and group media so they can be
 * used offline. Timestamps in shared preferences limit how often this runs. run decides whether to
 * start, then walks profile assets, posts, the chat list and the group list, and passes each path
 * to media. media skips any resource already seen, takes a permit from
 * OfflineMediaPrefetcher.slots, then either decodes a ".sin" file or caches an image. The
 * completed and failed counters are shared by every step and are never reset.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.util.Log
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.ProfileAudioDto
import app.sinfiltro.nativeapp.data.UserDto
import kotlinx.coroutines.sync.withPermit
import java.util.Locale

private const val TAG = "SinFiltroOffline"

internal class OfflineMediaPrefetcherSync(
    private val context: Context,
    private val force: Boolean,
    private val user: UserDto,
    private val posts: List<PostDto>
) {
    /**
     * Holds lowercase paths without query or fragment, plus "publication:<id>" keys. It is also
     * passed to prefetchMessages, so a resource seen anywhere in one run is fetched only once.
     */
    private val seenMedia = HashSet<String>(1024)
    private var completed = 0
    private var failed = 0

    suspend fun run() {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(OfflineMediaPrefetcher.PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(OfflineMediaPrefetcher.KEY_LAST_COMPLETE, 0L)
        val lastAttempt = prefs.getLong("last_attempt", 0L)
        val now = System.currentTimeMillis()
        // Full sync at most every 6 hours, retries at most every 20 minutes unless forced
        if (!force && now - last < OfflineMediaPrefetcher.MIN_INTERVAL_MS) return
        // For example, a run 10 minutes after the last attempt returns here. A run 25 minutes
        // later, with no completed sync in the last 6 hours, continues.
        if (!force && now - lastAttempt < 1_200_000L) return
        // The attempt is stamped before any work starts, so a run that throws partway still blocks
        // retries for 20 minutes.
        prefs.edit().putLong("last_attempt", now).apply()

        media(app, user.avatar_url, "avatar")
        media(app, user.cover_url, "portada")
        user.stories.forEach { story ->
            if (story.archivo.substringBefore('?').substringBefore('#').endsWith(".sin", ignoreCase = true)) {
                media(app, story.archivo, "historia")
            }
        }
        user.highlights.forEach { highlight ->
            media(app, highlight.portada, "historia")
        }
        user.profile_groups.forEach { group -> media(app, group.foto, "avatar_grupo") }
        feedAudio(app, user.profile_music)
        feedAudio(app, user.profile_voice)

        posts.forEach { post ->
            media(app, post.avatar_url, "avatar")
            media(app, post.group_photo, "avatar_grupo")
            media(app, post.group_background, "fondo_grupo")
            media(app, post.group_external_photo, "avatar_grupo")
            media(app, post.group_external_background, "fondo_grupo")
            val mediaUrl = post.media_url.orEmpty()
            // Protected posts are decoded by id instead of by URL, and they count as completed
            // only the first time their key is added. Unprotected posts are fetched only when
            // their media path is a ".sin" file.
            if (post.media_protected && post.id > 0) {
                OfflineMediaPrefetcher.slots.withPermit {
                    try {
                        if (seenMedia.add("publication:${post.id}")) {
                            SinfNativeDecoder.decodePublication(app, post.id, "auto")
                            completed += 1
                        }
                    } catch (error: Exception) {
                        failed += 1
                        Log.d(TAG, "Publicación SINF ${post.id} pendiente: ${error.message}")
                    }
                }
            } else if (mediaUrl.substringBefore('?').substringBefore('#').endsWith(".sin", ignoreCase = true)) {
                media(app, mediaUrl, "visor")
            }
        }

        try {
            // A response that is not ok gives an empty list and counts no failure. An exception
            // from the list call itself counts one failure.
            ApiClient.api.nativeChats().takeIf { it.ok }?.chats.orEmpty().forEach { chat ->
                media(app, chat.avatar_url ?: chat.foto_perfil, "avatar")
                chat.id.takeIf { it > 0 }?.let { userId ->
                    runCatching {
                        // A failure in one chat counts once and is logged, and the loop moves on
                        // to the next chat. Reading ahead leaves the chat unread (marcar_leido=0).
                        ApiClient.api.privateMessages(userId, markRead = 0).takeIf { it.ok || it.success }?.let {
                            val result = OfflineMediaPrefetcher.prefetchMessages(app, it.mensajes, 0, seenMedia)
                            completed += result.first
                            failed += result.second
                        }
                    }.onFailure {
                        failed += 1
                        Log.d(TAG, "Chat $userId offline parcial: ${it.message}")
                    }
                }
            }
        } catch (error: Exception) {
            failed += 1
            Log.d(TAG, "Lista de chats no disponible para descarga offline: ${error.message}")
        }

        try {
            // Only groups the user is a member of are visited.
            ApiClient.api.nativeGroups().takeIf { it.ok }?.groups.orEmpty().filter { it.is_member }.forEach { group ->
                media(app, group.avatar_url, "avatar_grupo")
                group.id.takeIf { it > 0 }?.let { groupId ->
                    runCatching {
                        ApiClient.api.groupMessages(groupId).takeIf { it.ok || it.success }?.let {
                            val result = OfflineMediaPrefetcher.prefetchMessages(app, it.mensajes, groupId, seenMedia)
                            completed += result.first
                            failed += result.second
                        }
                    }.onFailure {
                        failed += 1
                        Log.d(TAG, "Grupo $groupId offline parcial: ${it.message}")
                    }
                }
            }
        } catch (error: Exception) {
            failed += 1
            Log.d(TAG, "Lista de grupos no disponible para descarga offline: ${error.message}")
        }
        // A single failure anywhere leaves last_complete unchanged, so the next run waits only for
        // the 20-minute retry gate.
        if (failed == 0) {
            prefs.edit().putLong(OfflineMediaPrefetcher.KEY_LAST_COMPLETE, System.currentTimeMillis()).apply()
        }
        Log.i(TAG, "Precarga terminada: $completed recursos listos, $failed pendientes")
    }

    /**
     * Only ".sin" audio is passed on; other audio formats are skipped.
     */
    private suspend fun feedAudio(app: Context, audio: ProfileAudioDto?) {
        audio?.archivo
            ?.takeIf { it.substringBefore('?').substringBefore('#').endsWith(".sin", ignoreCase = true) }
            ?.let { media(app, it, "audio_feed") }
    }

    /**
     * The key is added before the download is tried, so a path that fails is not retried in the
     * same run. Paths that differ only by case or query, like "A.jpg?v=1" and "a.jpg?v=2", share
     * one key, so the second is skipped.
     */
    private suspend fun media(app: Context, path: String?, mode: String) {
        val value = path?.trim().orEmpty()
        if (value.isBlank()) return
        val mediaKey = value.substringBefore('?').substringBefore('#').trim().lowercase(Locale.ROOT)
        if (mediaKey.isBlank() || !seenMedia.add(mediaKey)) return
        OfflineMediaPrefetcher.slots.withPermit {
            try {
                if (value.substringBefore('?').substringBefore('#').endsWith(".sin", ignoreCase = true)) {
                    SinfNativeDecoder.decodeToCachedFile(app, value, mode)
                } else {
                    OfflineMediaPrefetcher.cacheImage(app, value)
                }
                completed += 1
            } catch (error: Exception) {
                failed += 1
                Log.d(TAG, "No se pudo precargar $mode: ${error.message}")
            }
        }
    }
}
