/*
 * Fills the on-disk cache with message avatars and .sin attachments ahead of offline use. Work
 * runs on Dispatchers.IO. Each media key is tracked in a set owned by the caller, so an item is
 * fetched once per set. Paths ending in .sin go through SinfNativeDecoder, and other paths go
 * through the authenticated Coil loader. Failures are caught and counted instead of stopping the
 * loop.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.util.Log

import app.sinfiltro.nativeapp.data.NativeMessageDto
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto

import coil.request.CachePolicy
import coil.request.ImageRequest

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Warms the offline cache with message avatars and .SIN social attachments.
 *
 * - at most two concurrent .SIN downloads;
 * - avatars reuse the authenticated private loader and .SIN media reuses the
 *   decode/decrypt path.
 */
object OfflineMediaPrefetcher {
    internal const val PREFS = "sf_offline_media_sync"
    internal const val KEY_LAST_COMPLETE = "last_complete"
    private const val TAG = "SinFiltroOffline"
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    internal const val MIN_INTERVAL_MS = 6L * 60L * 60L * 1000L
    /**
     * Shared by every caller of this object, so the cap holds across concurrent syncs, not just
     * within one message list.
     */
    internal val slots = Semaphore(2)

    suspend fun sync(
        context: Context,
        user: UserDto,
        posts: List<PostDto>,
        force: Boolean = false,
    ) {
        withContext(Dispatchers.IO) {
            syncInBackground(context, force, user, posts)
        }
    }

    /**
     * One pass of the prefetch; OfflineMediaPrefetcherSync decides from its timestamps whether it
     * runs at all.
     */
    private suspend fun syncInBackground(context: Context, force: Boolean, user: UserDto, posts: List<PostDto>) {
        OfflineMediaPrefetcherSync(context, force, user, posts).run()
    }

    internal suspend fun prefetchMessages(
        context: Context,
        messages: List<NativeMessageDto>,
        groupId: Int,
        seenMedia: MutableSet<String>,
    ): Pair<Int, Int> {
        // Only .sin attachments raise completed, while both avatars and attachments can raise
        // failed.
        var completed = 0
        var failed = 0
        messages.forEach { message ->
            // Avatar failures are counted, successful avatars are not.
            message.foto_perfil?.takeIf { it.isNotBlank() }?.let { avatar ->
                val key = avatar.substringBefore('?').substringBefore('#').trim()
                    .lowercase(Locale.ROOT)
                if (key.isNotBlank() && seenMedia.add(key)) {
                    runCatching { cacheResource(context, avatar, "avatar") }
                        .onFailure {
                            failed++
                            Log.d(TAG, "Avatar de mensaje pendiente: ${it.message}")
                        }
                }
            }

            // A null archivo becomes "", which never ends in ".sin", so messages without
            // attachments are skipped here.
            val path = message.archivo?.trim().orEmpty()
            if (path.substringBefore('?').substringBefore('#')
                    .endsWith(".sin", ignoreCase = true)
            ) {
                val key = path.substringBefore('?').substringBefore('#').trim()
                    .lowercase(Locale.ROOT)
                if (key.isNotBlank() && seenMedia.add(key)) {
                    slots.withPermit {
                        // Any groupId of 0 or below is treated as a direct chat.
                        val type = if (groupId > 0) "grupo" else "chat"
                        try {
                            SinfNativeDecoder.decodeToCachedFile(
                                context,
                                path,
                                type,
                                groupId,
                                message.id,
                            )
                            completed++
                        } catch (e: Exception) {
                            failed++
                            Log.d(TAG, "Adjunto SINF ${message.id} pendiente: ${e.message}")
                        }
                    }
                }
            }
        }
        // The pair is (completed, failed).
        return completed to failed
    }

    private suspend fun cacheResource(context: Context, rawPath: String, mode: String) {
        // The suffix test ignores query and fragment, so "x.SIN?t=1" still goes to the decoder.
        if (rawPath.substringBefore('?').substringBefore('#')
                .endsWith(".sin", ignoreCase = true)
        ) {
            SinfNativeDecoder.decodeToCachedFile(context, rawPath, mode)
        } else {
            cacheImage(context, rawPath)
        }
    }

    internal suspend fun cacheImage(context: Context, rawPath: String) {
        // An unresolvable path returns without throwing, so the caller counts no failure for it.
        val url = resolveUrl(rawPath) ?: return
        val request = ImageRequest.Builder(context)
            .data(url)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .allowHardware(false)
            .build()
        val result = AuthenticatedImages.get(context).execute(request)
        // Throws so that runCatching in prefetchMessages records the empty result as a failure.
        if (result.drawable == null) error("La respuesta de imagen estaba vacía")
    }

    private fun resolveUrl(path: String): String? = runCatching {
        val trimmed = path.trim()
        when {
            // Absolute http(s) URLs pass through unchanged; relative paths resolve against the
            // fixed base, and any parse error yields null.
            trimmed.startsWith("https://", true) || trimmed.startsWith("http://", true) -> trimmed
            else -> "https://app-host.example/".toHttpUrl().resolve(trimmed)?.toString()
        }
    }.getOrNull()
}
