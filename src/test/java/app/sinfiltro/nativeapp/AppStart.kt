/*
 * The start command (`mvn -B test -Dtest=AppStart`, see README): starts the stand-in backend,
 * points the app's origin setting at it, launches MainActivity under Robolectric as Android would
 * start it, and writes what the screen shows to target/screenshots/ as PNGs, printing their paths:
 * first the login form, then the feed after logging in as the seed user ana through that form.
 * It does the host's part and no more, so it is not one of the tests `mvn test` runs.
 */
package app.sinfiltro.nativeapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import app.sinfiltro.nativeapp.TestSession.logIn
import app.sinfiltro.nativeapp.TestSession.waitForText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        val server = TestBackend.signedOut()
        println("=== AppStart: stand-in backend at ${server.origin}")
        var activity: Activity? = null
        TestSession.launch().onActivity { activity = it }
        rule.waitForText("Iniciar sesión")
        screenshot(activity!!, "appstart-login")
        rule.logIn("ana", "ana123", remember = true)
        rule.waitForText("Primer día en Sin/Filtro")
        screenshot(activity!!, "appstart-feed")
    }

    /** Draws the window in software (captureToImage does not work under this Robolectric). */
    private fun screenshot(activity: Activity, name: String) {
        rule.waitForIdle()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").absoluteFile.also { it.parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== AppStart screenshot: $file")
    }
}
