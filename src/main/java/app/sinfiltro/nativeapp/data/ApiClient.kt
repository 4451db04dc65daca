/*
 * Holds the app's single HTTP stack and its local stores: one OkHttp client carries the session
 * cookie jar, and the Retrofit API, the realtime socket and the exposed authenticated client are
 * all built on it. Saved login and offline caches are written through SessionCookieCrypto into
 * private SharedPreferences. `initialize` must run before any cache or login call, because until
 * then the preference handles are null and those calls silently do nothing or return empty.
 */
package app.sinfiltro.nativeapp.data

import android.content.Context
import android.content.SharedPreferences
import android.webkit.CookieManager
import android.webkit.WebStorage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    internal const val API_ORIGIN = "https://social.example/"

    /**
     * Shared by `client`, both cookie-header helpers and `webViewCookies`, so all of them see the
     * same session.
     */
    private val sessionCookies = SessionCookieJar()
    @Volatile
    private var offlinePreferences: SharedPreferences? = null
    @Volatile
    private var loginPreferences: SharedPreferences? = null
    private val cacheGson = Gson()

    /**
     * Allows at most 32 requests in flight overall and 12 to any one host; further calls queue in
     * the dispatcher.
     */
    private val httpDispatcher = Dispatcher().apply {
        maxRequests = 32
        maxRequestsPerHost = 12
    }

    private val client = OkHttpClient.Builder()
        .dispatcher(httpDispatcher)
        .cookieJar(sessionCookies)
        .addInterceptor(SinFiltroOrigin.interceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Shares the connection pool, dispatcher and timeouts of `client` but sends no cookies, so
     * callers must add them, for example from `legacyChatCookieHeader`.
     */
    val legacyChatHttpClient: OkHttpClient by lazy {
        client.newBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .build()
    }

    /**
     * Double-checked locking keeps the preference handles to a single assignment even when several
     * threads call this at once; the second block covers the case where the offline store is
     * already set but the login store is not.
     */
    fun initialize(context: Context) {
        sessionCookies.initialize(context)
        if (offlinePreferences == null) {
            synchronized(this) {
                if (offlinePreferences == null) {
                    offlinePreferences = context.applicationContext.getSharedPreferences("sf_offline_cache", Context.MODE_PRIVATE)
                    loginPreferences = context.applicationContext.getSharedPreferences("sf_saved_login", Context.MODE_PRIVATE)
                }
            }
        }
        if (loginPreferences == null) {
            synchronized(this) {
                if (loginPreferences == null) {
                    loginPreferences = context.applicationContext.getSharedPreferences("sf_saved_login", Context.MODE_PRIVATE)
                }
            }
        }
    }

    /**
     * Any failure while serializing or encrypting is swallowed, so nothing is stored and the
     * caller is not told.
     */
    fun saveLoginCredentials(identifier: String, password: String) {
        runCatching {
            val plainText = cacheGson.toJson(mapOf("identifier" to identifier, "password" to password))
            loginPreferences?.edit()?.putString("encrypted_login", SessionCookieCrypto.encrypt(plainText))?.commit()
        }
    }

    /**
     * The `return null` inside the inline `runCatching` exits the whole function when nothing is
     * stored. A decrypt or JSON failure, or a blank field, also gives null.
     */
    fun savedLoginCredentials(): Pair<String, String>? {
        return runCatching {
            val encrypted = loginPreferences?.getString("encrypted_login", null) ?: return null
            val data = JSONObject(SessionCookieCrypto.decrypt(encrypted))
            val identifier = data.optString("identifier")
            val password = data.optString("password")
            if (identifier.isNotBlank() && password.isNotBlank()) identifier to password else null
        }.getOrNull()
    }

    fun clearSavedLoginCredentials() {
        loginPreferences?.edit()?.remove("encrypted_login")?.commit()
    }

    fun cacheUser(user: UserDto) {
        runCatching {
            val encrypted = SessionCookieCrypto.encrypt(cacheGson.toJson(user))
            offlinePreferences?.edit()?.putString("cached_user", encrypted)?.commit()
        }
    }

    fun cachedUser(): UserDto? {
        return runCatching {
            val encrypted = offlinePreferences?.getString("cached_user", null) ?: return null
            cacheGson.fromJson(SessionCookieCrypto.decrypt(encrypted), UserDto::class.java)
        }.getOrNull()
    }

    fun clearCachedUser() {
        offlinePreferences?.edit()?.remove("cached_user")?.commit()
    }

    fun cachePosts(posts: List<PostDto>) {
        runCatching {
            val encrypted = SessionCookieCrypto.encrypt(cacheGson.toJson(posts))
            offlinePreferences?.edit()?.putString("cached_posts", encrypted)?.commit()
        }
    }

    /**
     * `orEmpty` covers Gson returning null for a stored JSON `null`; any decrypt or parse error
     * also falls back to an empty list.
     */
    fun cachedPosts(): List<PostDto> {
        return runCatching {
            val encrypted = offlinePreferences?.getString("cached_posts", null) ?: return emptyList()
            val listType = object : TypeToken<List<PostDto>>() {}.type
            cacheGson.fromJson<List<PostDto>>(SessionCookieCrypto.decrypt(encrypted), listType).orEmpty()
        }.getOrDefault(emptyList())
    }

    fun cacheSavedMessages(messages: List<NativeSavedMessageDto>) {
        runCatching {
            val encrypted = SessionCookieCrypto.encrypt(cacheGson.toJson(messages))
            // Unlike the other writers, `apply` saves asynchronously, so a read straight after may
            // still see the old value.
            offlinePreferences?.edit()?.putString("cached_saved_messages_v1", encrypted)?.apply()
        }
    }

    fun cachedSavedMessages(): List<NativeSavedMessageDto> {
        return runCatching {
            val encrypted = offlinePreferences?.getString("cached_saved_messages_v1", null) ?: return emptyList()
            val listType = object : TypeToken<List<NativeSavedMessageDto>>() {}.type
            cacheGson.fromJson<List<NativeSavedMessageDto>>(SessionCookieCrypto.decrypt(encrypted), listType).orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Clears cookies and every offline cache key but leaves the saved login, which lives in a
     * separate store.
     */
    fun clearSession() {
        sessionCookies.clear()
        offlinePreferences?.edit()?.clear()?.commit()
    }

    fun resetCookies() {
        sessionCookies.clear()
    }

    /**
     * Wipes what web pages kept on the device: the WebView's cookies and its local storage.
     */
    fun clearLegacyWebStorage() {
        runCatching {
            CookieManager.getInstance().removeAllCookies(null)
            WebStorage.getInstance().deleteAllData()
        }
    }

    /**
     * Joins the jar's cookies for the URL as `name=value` pairs separated by "; ". An unparseable
     * URL gives an empty string.
     */
    fun httpCookieHeader(url: String): String {
        return runCatching {
            sessionCookies.loadForRequest(url.toHttpUrl())
                .joinToString("; ") { cookie -> "${cookie.name}=${cookie.value}" }
        }.getOrDefault("")
    }

    fun legacyChatCookieHeader(url: String): String {
        return runCatching {
            sessionCookies.loadForLegacyChat(url.toHttpUrl())
                .joinToString("; ") { cookie -> "${cookie.name}=${cookie.value}" }
        }.getOrDefault("")
    }


    /**
     * Loads the cookies that match the `api/v1/me.php` endpoint, then forces each cookie's path to
     * the root. For example, "sid=x; path=/api/v1; secure" becomes "sid=x; Path=/; secure", and a
     * cookie with no path gains "; Path=/".
     */
    fun webViewCookies(): List<String> {
        val origin = API_ORIGIN.toHttpUrl().newBuilder()
            .addPathSegments("api/v1/me.php")
            .build()

        return sessionCookies.loadForRequest(origin).map { cookie ->
            val raw = cookie.toString()
            if (Regex("(?i);\\s*path=").containsMatchIn(raw)) {
                raw.replace(Regex("(?i);\\s*path=[^;]*"), "; Path=/")
            } else {
                "$raw; Path=/"
            }
        }
    }

    val authenticatedHttpClient: OkHttpClient
        get() = client

    fun openRealtimeSocket(token: String, listener: WebSocketListener): WebSocket? {
        if (token.isBlank()) return null
        val base = API_ORIGIN.trimEnd('/')
        val wsBase = when {
            base.startsWith("https://", ignoreCase = true) -> "wss://${base.removePrefix("https://")}"
            base.startsWith("http://", ignoreCase = true) -> "ws://${base.removePrefix("http://")}"
            else -> return null
        }
        val request = Request.Builder()
            .url("${wsBase.substringBefore("/api/")}/ws?token=${URLEncoder.encode(token, "UTF-8")}")
            .header("User-Agent", "SinFiltro-Native")
            .build()
        return client.newWebSocket(request, listener)
    }

    /**
     * Uses the cookie-carrying `client`, so every API call sends and stores session cookies.
     */
    val api: SinFiltroApi = Retrofit.Builder()
        .baseUrl(API_ORIGIN)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(SinFiltroApi::class.java)
}
