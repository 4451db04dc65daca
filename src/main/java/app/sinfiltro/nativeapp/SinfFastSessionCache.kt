/*
 * Keeps decoded SINF bytes in one shared in-memory LRU and allows at most two decodes at a time.
 * decodeMediaFast and decodePublicationFast check the cache, wait for a decode slot, check again,
 * then decode through SinfNativeDecoder and store the result. prefetchBatch runs a caller's action
 * per item, three at once. lockFor hands out one lock object per key, and clear drops both the
 * cache and those locks.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.util.LruCache
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Cache RAM compartido de bytes decodificados.
 * Semáforo de decode (2 a la vez); bloqueo por archivo/media path.
 */
object SinfFastSessionCache {
    private val fileLocks = ConcurrentHashMap<String, Any>()
    private val decodeSlots = Semaphore(2)
    /**
     * Capacity is counted in the kilobyte units returned by sizeOf, so about 24 MB in total.
     */
    private const val MAX_CACHE_KB = 24 * 1024

    private val memoryCache = object : LruCache<String, SinfNativeDecoder.DecodedSinfBytes>(MAX_CACHE_KB) {
        // Whole kilobytes, with a minimum of 1: a 500-byte entry costs 1 and a 10,240-byte entry
        // costs 10.
        override fun sizeOf(key: String, value: SinfNativeDecoder.DecodedSinfBytes): Int =
            (value.bytes.size / 1024).coerceAtLeast(1)
    }

    /**
     * computeIfAbsent is atomic, so concurrent callers with the same key get the same object.
     */
    fun lockFor(key: String): Any = fileLocks.computeIfAbsent(key) { Any() }

    fun get(key: String): SinfNativeDecoder.DecodedSinfBytes? = memoryCache.get(key)

    fun put(key: String, value: SinfNativeDecoder.DecodedSinfBytes) {
        // Results over 6,291,456 bytes are still returned to the caller but are never cached.
        if (value.bytes.size <= 6 * 1024 * 1024) {
            memoryCache.put(key, value)
        }
    }

    fun clear() {
        memoryCache.evictAll()
        // After this, lockFor creates new objects, so old and new lock holders no longer exclude
        // each other.
        fileLocks.clear()
    }

    suspend fun decodeMediaFast(
        context: Context,
        mediaPath: String,
        mode: String,
    ): SinfNativeDecoder.DecodedSinfBytes = withContext(Dispatchers.IO) {
        // Mode case and spaces around the path don't create separate entries.
        val memKey = "media|${mode.lowercase()}|${mediaPath.trim()}"
        get(memKey)?.let { return@withContext it }
        decodeSlots.acquire()
        try {
            get(memKey)?.let { return@withContext it }
            val decoded = SinfNativeDecoder.decodeMedia(context.applicationContext, mediaPath, mode)
            put(memKey, decoded)
            decoded
        } finally {
            // A failing decode still frees its slot, and its exception propagates without anything
            // being cached.
            decodeSlots.release()
        }
    }

    suspend fun decodePublicationFast(
        context: Context,
        postId: Int,
        quality: String = "auto",
    ): SinfNativeDecoder.DecodedSinfBytes = withContext(Dispatchers.IO) {
        // Unknown values fall back to "auto": "1080" becomes "auto", "720" stays, and "AUTO"
        // becomes "auto".
        val safeQuality = quality.lowercase().takeIf { it in FeedVideoQualitySettings.allowed } ?: "auto"
        val memKey = "pub|$postId|$safeQuality"
        get(memKey)?.let { return@withContext it }
        decodeSlots.acquire()
        try {
            get(memKey)?.let { return@withContext it }
            val decoded = SinfNativeDecoder.decodePublication(context.applicationContext, postId, safeQuality)
            put(memKey, decoded)
            decoded
        } finally {
            decodeSlots.release()
        }
    }

    /** Prefetch con concurrencia limitada a 3. */
    suspend fun prefetchBatch(
        items: List<Pair<String, String>>,
        onItem: suspend (mediaPath: String, mode: String) -> Unit,
    ): Unit = coroutineScope {
        if (items.isEmpty()) return@coroutineScope
        // This limit applies per call and is separate from decodeSlots, so decodes started by
        // onItem still run two at a time.
        val batchSemaphore = Semaphore(3)
        // awaitAll rethrows the first failure, and coroutineScope then cancels the remaining
        // items.
        items.map { (path, mode) ->
            async(Dispatchers.IO) {
                batchSemaphore.acquire()
                try {
                    onItem(path, mode)
                } finally {
                    batchSemaphore.release()
                }
            }
        }.awaitAll()
    }
}
