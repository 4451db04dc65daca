/*
 * The core the app stands on: the session against the stand-in backend, the encrypted saved login,
 * and the Room cache's one row per key.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.local.FeedCacheStore
import app.sinfiltro.nativeapp.data.local.SinFiltroDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the Android Context, SharedPreferences and SQLite that ApiClient and Room
 * open, so these tests run without a device.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The application context opens the same saved-login preferences and Room database that the
     * code under test writes, so the test reads back exactly what was stored.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun signedOut() {
        // Every test starts signed out, so a session cookie left by an earlier test can't make
        // login or me() pass on its own.
        TestBackend.signedOut()
    }

    @Test
    fun loginSetsTheSessionCookieThatMeAnswersFor() = runBlocking {
        val login = ApiClient.api.login("ana", "ana123")
        assertTrue(login.ok)
        // After a successful login the cookie jar must hold a PHPSESSID cookie for the API host;
        // the me() calls below only succeed because this cookie is sent.
        assertTrue(ApiClient.httpCookieHeader("https://social.example/api/v1/me.php").startsWith("PHPSESSID="))
        val me = ApiClient.api.me()
        assertEquals("ana", me.user?.usuario)
        // me() with no id answers for the session's own user, while me(2) asks for user 2's
        // profile over the same session.
        assertEquals("beto", ApiClient.api.me(2).user?.usuario)

        val wrong = ApiClient.api.login("ana", "nope")
        // A wrong password comes back as ok false with the server's message, not as a thrown
        // error.
        assertFalse(wrong.ok)
        assertEquals("Usuario o contraseña incorrectos", wrong.message)
    }

    @Test
    fun savedLoginRoundTripsEncrypted() {
        ApiClient.saveLoginCredentials("ana", "ana123")
        val stored = context.getSharedPreferences("sf_saved_login", Context.MODE_PRIVATE).getString("encrypted_login", "")!!
        // The raw preference value must not hold the password as plain text, yet
        // savedLoginCredentials decrypts it back to the exact pair.
        assertFalse(stored.contains("ana123"))
        assertEquals("ana" to "ana123", ApiClient.savedLoginCredentials())
        ApiClient.clearSavedLoginCredentials()
        // Once cleared, no pair is returned at all, rather than empty strings.
        assertNull(ApiClient.savedLoginCredentials())
    }

    @Test
    fun feedCacheKeepsOneRowPerKey() = runBlocking {
        FeedCacheStore.save(context, 1, listOf(PostDto(id = 1)))
        // The second save for user 1 replaces the first, so the read gives only posts 2 and 3 in
        // their saved order.
        FeedCacheStore.save(context, 1, listOf(PostDto(id = 2), PostDto(id = 3)))
        assertEquals(listOf(2, 3), FeedCacheStore.read(context, 1).map { it.id })
        // Rows are counted through Room's SQLite helper because read() alone can't tell one
        // replaced row from several rows under the same key.
        val rows = SinFiltroDatabase.get(context).openHelper.readableDatabase
            .query("SELECT COUNT(*) FROM native_cache WHERE cacheKey = 'feed:user:1'").use { it.moveToFirst(); it.getInt(0) }
        assertEquals(1, rows)
    }
}
