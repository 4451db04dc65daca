/*
 * Fetches the VIP id list from the API and publishes it as Compose state. It succeeds at most
 * once, and a mutex serializes concurrent callers. A failed fetch leaves loaded unset, so a later
 * call retries.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.mutableStateOf
import app.sinfiltro.nativeapp.data.ApiClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// ── Estado global VIP ────────────────────────────────────────────────────────
// Carga el status VIP una vez y lo expone como Set<Int>
// para que cualquier composable pueda verificar si un usuario tiene corona.
object NativeVipStatus {
    val vipIds = mutableStateOf(emptySet<Int>())
    @Volatile
    private var loaded = false
    private val mutex = Mutex()

    suspend fun load() {
        // This is the unlocked fast path; the second check under the lock stops callers that
        // waited from fetching again.
        if (loaded) return
        mutex.withLock {
            if (loaded) return
            try {
                val json = ApiClient.api.vipCoronaStatus().string()
                val arr = JSONObject(json).optJSONArray("vip_ids")
                val ids = buildSet {
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val v = arr.optInt(i)
                            // Entries that are non-positive or non-numeric are dropped, since
                            // optInt gives 0 for the latter.
                            if (v > 0) add(v)
                        }
                    }
                }
                vipIds.value = ids
                loaded = true
            } catch (_: Exception) {
                // no crítico
            }
        }
    }
}
