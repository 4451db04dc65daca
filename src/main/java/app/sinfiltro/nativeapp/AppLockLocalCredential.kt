/*
 * The PIN check done on the device before asking the server: the PIN kept for a user in the app
 * lock's private preferences as a SHA-256 hash. verify answers null when this device keeps no PIN
 * for the user, so the caller falls back to the server.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import java.security.MessageDigest

internal object AppLockLocalCredential {
    fun verify(context: Context, userId: Int, pin: String): Boolean? {
        val stored = context.getSharedPreferences("sf_app_lock", Context.MODE_PRIVATE)
            .getString("pin_hash_$userId", null) ?: return null
        val typed = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
        return stored == typed
    }
}
