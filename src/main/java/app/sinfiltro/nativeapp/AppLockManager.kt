/*
 * The app lock of one signed-in user, as the settings screen uses it. status reads the server's
 * setting (app-lock.php estado) and hands it to NativeAppLockRuntime, or falls back to what this
 * device keeps when the server can't be reached. enablePin saves the PIN and mode on the server
 * (guardar) and, once it agrees, keeps the PIN's hash on the device and turns the lock on;
 * disablePin asks the server to check the current PIN (desactivar) and only then turns it off.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.UserDto
import org.json.JSONObject

internal class AppLockManager(private val context: Context, private val user: UserDto) {
    class Status(val hasPin: Boolean, val lockMode: String)

    suspend fun status(): Status {
        val json = runCatching { JSONObject(ApiClient.api.appLockStatus().string()) }.getOrNull()
            ?: return NativeAppLockRuntime.status(context, user.id)
        val enabled = json.optBoolean("enabled", false)
        val mode = json.optString("modo", "regresar")
        NativeAppLockRuntime.configure(context, user.id, enabled, mode)
        return Status(enabled, mode)
    }

    suspend fun enablePin(pin: String, mode: String): Boolean {
        if (!answeredOk { ApiClient.api.saveAppLock(pin = pin, repeatPin = pin, mode = mode).string() }) return false
        AppLockLocalCredential.save(context, user.id, pin)
        NativeAppLockRuntime.configure(context, user.id, true, mode)
        return true
    }

    suspend fun disablePin(pin: String): Boolean {
        if (!answeredOk { ApiClient.api.disableAppLock(pin = pin).string() }) return false
        AppLockLocalCredential.forget(context, user.id)
        NativeAppLockRuntime.configure(context, user.id, false, NativeAppLockRuntime.status(context, user.id).lockMode)
        return true
    }

    // A network or JSON failure counts as a refusal.
    private suspend fun answeredOk(request: suspend () -> String): Boolean =
        runCatching { JSONObject(request()).optBoolean("ok") }.getOrDefault(false)
}
