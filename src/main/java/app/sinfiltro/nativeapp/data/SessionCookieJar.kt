/*
 * The session's cookie store. Cookies the server sets are kept in memory and, encrypted through
 * SessionCookieCrypto, in private preferences, so a session survives a restart once `initialize`
 * has loaded them. URLs are matched after SinFiltroOrigin resolves them, so every host the app
 * names shares the session when they point at one server. Expired cookies are dropped on read.
 */
package app.sinfiltro.nativeapp.data

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

class SessionCookieJar : CookieJar {
    private val cookies = mutableListOf<Pair<HttpUrl, Cookie>>()
    @Volatile
    private var preferences: SharedPreferences? = null

    /**
     * Loads the stored cookies once; later calls keep what is already in memory.
     */
    @Synchronized
    fun initialize(context: Context) {
        if (preferences != null) return
        val prefs = context.applicationContext.getSharedPreferences("sf_session_cookies", Context.MODE_PRIVATE)
        preferences = prefs
        runCatching {
            val stored = JSONArray(SessionCookieCrypto.decrypt(prefs.getString("cookies", null) ?: return))
            for (i in 0 until stored.length()) {
                val entry = stored.getJSONObject(i)
                val url = entry.getString("url").toHttpUrl()
                Cookie.parse(url, entry.getString("cookie"))?.let { cookies += url to it }
            }
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val target = SinFiltroOrigin.resolve(url)
        for (cookie in cookies) {
            this.cookies.removeAll { (_, kept) ->
                kept.name == cookie.name && kept.domain == cookie.domain && kept.path == cookie.path
            }
            this.cookies += target to cookie
        }
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val target = SinFiltroOrigin.resolve(url)
        return live().filter { it.matches(target) }
    }

    /**
     * The legacy chat pages live on a host of their own, so the session's cookies are handed over
     * whatever domain they were set for; only their path must match.
     */
    @Synchronized
    fun loadForLegacyChat(url: HttpUrl): List<Cookie> {
        val path = SinFiltroOrigin.resolve(url).encodedPath
        return live().filter { path.startsWith(it.path) }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        preferences?.edit()?.remove("cookies")?.commit()
    }

    private fun live(): List<Cookie> {
        val now = System.currentTimeMillis()
        if (cookies.removeAll { (_, cookie) -> cookie.expiresAt < now }) persist()
        return cookies.map { it.second }
    }

    private fun persist() {
        val prefs = preferences ?: return
        runCatching {
            val stored = JSONArray()
            cookies.forEach { (url, cookie) ->
                stored.put(JSONObject().put("url", url.toString()).put("cookie", cookie.toString()))
            }
            prefs.edit().putString("cookies", SessionCookieCrypto.encrypt(stored.toString())).commit()
        }
    }
}
