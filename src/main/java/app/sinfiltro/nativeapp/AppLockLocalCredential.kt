/*
 * The PIN check done on the device before asking the server: the PIN kept for a user in the app
 * lock's private preferences as a SHA-256 hash. verify answers null when this device keeps no PIN
 * for the user, so the caller falls back to the server. save keeps a newly set PIN and forget
 * drops it when the lock is turned off; logout clears the whole preferences file.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import java.security.MessageDigest

internal object AppLockLocalCredential {
    fun verify(context: Context, userId: Int, pin: String): Boolean? {
        val stored = preferences(context).getString("pin_hash_$userId", null) ?: return null
        return stored == hash(pin)
    }

    fun save(context: Context, userId: Int, pin: String) {
        preferences(context).edit().putString("pin_hash_$userId", hash(pin)).apply()
    }

    fun forget(context: Context, userId: Int) {
        preferences(context).edit().remove("pin_hash_$userId").apply()
    }

    private fun preferences(context: Context) = context.getSharedPreferences("sf_app_lock", Context.MODE_PRIVATE)

    private fun hash(pin: String) = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
}
