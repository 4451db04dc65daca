/*
 * Keeps a process-wide, thread-safe set of sticker keys, so markIfFirst returns true for each key
 * exactly once.
 */
package app.sinfiltro.nativeapp

import java.util.concurrent.ConcurrentHashMap

/**
 * Registro en memoria de los stickers que ya se reprodujeron.
 */
object SinfStickerPlaybackRegistry {
    private val played = ConcurrentHashMap.newKeySet<String>()

    /** Devuelve true si la clave no estaba registrada todavía; false si ya lo estaba. */
    fun markIfFirst(key: String): Boolean = played.add(key)
}
