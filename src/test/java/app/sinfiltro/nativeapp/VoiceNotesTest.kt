/*
 * Voice notes through MainActivity against the stand-in backend. Recording: the composer's mic
 * starts the recorder (Robolectric's MediaRecorder shadow records nothing, so the test writes the
 * sound into the file the app handed it), the note goes up as a file with its options, by the
 * send button or by itself at 2:00 in a group, and closing the page drops a note being recorded.
 * Playing: a received note is fetched into the voice cache, played and paused, and plays again
 * from the cache once the server no longer has it; a private note counts 3-2-1 (a tap stops the count),
 * plays through the earpiece and pauses when taken from the ear; a one-time note plays once and is
 * reported played.
 */
package app.sinfiltro.nativeapp

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.media.AudioManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.stubs.server.Message
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class VoiceNotesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val tag = System.nanoTime().toString().takeLast(6)
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /** A mono 16-bit 8 kHz WAV tone of the given length. */
    private fun wav(seconds: Int): ByteArray {
        val samples = 8000 * seconds
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { buffer.putShort((Math.sin(it * 0.2) * 8000).toInt().toShort()) }
        return buffer.array()
    }

    /** Beto sends ana a voice note (with the given form fields), then a text naming the chat. */
    private fun betoSendsNote(origin: String, seconds: Int, vararg fields: Pair<String, String>) {
        val client = OkHttpClient()
        val login = FormBody.Builder().add("identificador", "beto").add("senha", "beto123").build()
        val cookie = client.newCall(Request.Builder().url(origin + "api/v1/login.php").post(login).build()).execute()
            .use { it.header("Set-Cookie")!!.substringBefore(';') }
        val note = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("receptor_id", "1").apply {
            fields.forEach { addFormDataPart(it.first, it.second) }
        }.addFormDataPart("archivo", "nota.m4a", wav(seconds).toRequestBody("audio/mp4".toMediaType())).build()
        val text = FormBody.Builder().add("receptor_id", "1").add("mensaje", "nota $tag").build()
        listOf(note, text).forEach {
            client.newCall(Request.Builder().url(origin + "chat/enviar.php").header("Cookie", cookie).post(it).build()).execute().close()
        }
    }

    private fun openChat(list: String, row: String) {
        rule.waitForText(list)
        rule.onNodeWithText(list).performClick()
        rule.waitForText(row)
        rule.onNodeWithText(row).performClick()
    }

    private fun shown(description: String) = rule.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().size

    private fun waitShown(description: String) = rule.waitUntil(15_000) { shown(description) > 0 }

    /** Taps a note's play button once it takes taps (the player ignores them while the note loads). */
    private fun playNote() {
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Reproducir nota de voz") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription("Reproducir nota de voz")).onLast().performClick()
    }

    /** Taps the mic and writes the "recorded" sound into the file the app is recording to. */
    private fun record(sound: ByteArray): File {
        rule.onNodeWithContentDescription("Grabar nota de voz").performClick()
        rule.waitUntil(5_000) { voiceFiles().isNotEmpty() }
        return voiceFiles().single().also { it.writeBytes(sound) }
    }

    private fun voiceFiles() = context.cacheDir.listFiles { f -> f.name.startsWith("sf_voice_") && f.isFile }.orEmpty().toList()

    @Test
    fun recordedNoteIsSentWithItsOptionsAndClosingThePageDropsARecording() {
        val server = TestBackend.use()
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        server.chats.messages += Message(server.chats.newMessageId(), 2, 1, 0, "graba $tag", "texto", "", server.now())
        var recording = File("")
        var sentBefore = 0
        TestSession.signIn()
        TestSession.launch().use {
            openChat("Chats", "graba $tag")
            waitShown("Grabar nota de voz")
            rule.mainClock.autoAdvance = false
            val sound = wav(1)
            record(sound)
            rule.mainClock.advanceTimeBy(1_100)
            rule.onNodeWithText("0:01").assertExists()
            rule.onNodeWithText("Una vez").performClick()
            rule.onNodeWithText("Privada").performClick()
            rule.onNodeWithContentDescription("Enviar nota de voz").performClick()
            rule.mainClock.autoAdvance = true
            rule.waitUntil(10_000) { server.chats.messages.any { it.senderId == 1 && it.receiverId == 2 && it.type == "audio" } }
            val sent = server.chats.messages.last { it.senderId == 1 && it.type == "audio" }
            assertEquals("voz_privada", sent.mode)
            assertTrue(sent.once)
            assertArrayEquals(sound, server.media.bytes(sent.file!!))
            rule.waitUntil(10_000) { voiceFiles().isEmpty() }

            // A note still recording when the page goes (the app is closed) is dropped, not sent.
            rule.mainClock.autoAdvance = false
            recording = record(wav(1))
            sentBefore = server.chats.messages.size
        }
        assertFalse(recording.exists())
        assertEquals(sentBefore, server.chats.messages.size)
    }

    @Test
    fun groupNoteRecordingSendsItselfAtTwoMinutes() {
        val server = TestBackend.use()
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // An id no group had: a deleted group's messages stay on the server.
        val id = server.groups.newId()
        val group = app.sinfiltro.stubs.server.Group(id, "Voces $tag", "", 2, mutableSetOf(1, 2), server.now())
        server.groups.groups += group
        TestSession.signIn()
        TestSession.launch().use {
            openChat("Grupos", "Voces $tag")
            waitShown("Grabar nota de voz")
            rule.mainClock.autoAdvance = false
            val sound = wav(1)
            record(sound)
            rule.mainClock.advanceTimeBy(119_000)
            assertFalse(server.chats.messages.any { it.groupId == group.id })
            rule.mainClock.advanceTimeBy(2_000)
            rule.mainClock.autoAdvance = true
            rule.waitUntil(10_000) { server.chats.messages.any { it.groupId == group.id && it.type == "audio" } }
            val sent = server.chats.messages.last { it.groupId == group.id }
            assertEquals("normal", sent.mode)
            assertArrayEquals(sound, server.media.bytes(sent.file!!))
        }
    }

    @Test
    fun receivedNotePlaysPausesAndPlaysAgainFromTheVoiceCache() {
        val server = TestBackend.use()
        betoSendsNote(server.origin, 60)
        val note = server.chats.messages.last { it.type == "audio" }
        TestSession.signIn()
        TestSession.launch().use {
            openChat("Chats", "nota $tag")
            playNote()
            waitShown("Pausar nota de voz")
            val cached = File(context.cacheDir, "sf_voice_cache").listFiles().orEmpty()
            assertTrue(cached.any { it.readBytes().contentEquals(server.media.bytes(note.file!!)) })
            rule.onAllNodes(hasContentDescription("Pausar nota de voz")).onLast().performClick()
            rule.waitUntil(5_000) { shown("Pausar nota de voz") == 0 }
        }

        // Gone from the server, the note still plays from the voice cache.
        server.route("uploads/*") { server.notFound() }
        try {
            TestSession.launch().use {
                openChat("Chats", "nota $tag")
                playNote()
                waitShown("Pausar nota de voz")
                assertEquals(0, shown("Reintentar audio"))
            }
        } finally {
            server.route("uploads/*", server.media::serve)
        }
    }

    @Test
    fun privateNoteCountsDownPlaysAtTheEarAndPausesAwayFromIt() {
        val server = TestBackend.use()
        betoSendsNote(server.origin, 20, "tipo_mensaje" to "voz_privada")
        val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        sensors.addSensor(proximity)
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        fun distance(cm: Float) = sensors.sendSensorEventToListeners(SensorEvent(proximity, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0L, floatArrayOf(cm)))
        TestSession.signIn()
        TestSession.launch().use {
            openChat("Chats", "nota $tag")
            rule.waitForText("NOTA DE VOZ PRIVADA")
            rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Reproducir nota de voz") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            distance(0f)
            // The note counts 3-2-1 before it plays; a tap during the count stops it.
            rule.onAllNodes(hasContentDescription("Reproducir nota de voz")).onLast().performClick()
            rule.waitUntil(5_000) { counting() }
            rule.onAllNodes(hasClickAction() and (hasText("3") or hasText("2") or hasText("1"))).onLast().performClick()
            rule.waitUntil(5_000) { !counting() }
            assertEquals(0, shown("Pausar nota de voz"))
            rule.onAllNodes(hasContentDescription("Reproducir nota de voz")).onLast().performClick()
            rule.waitUntil(5_000) { counting() }
            distance(0f)
            waitShown("Pausar nota de voz")
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
            distance(5f)
            rule.waitUntil(10_000) { shown("Pausar nota de voz") == 0 }
            assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        }
        sensors.removeSensor(proximity)
    }

    private fun counting() = listOf("En 3s...", "En 2s...", "En 1s...").any { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun oneTimeNotePlaysOnlyOnce() {
        val server = TestBackend.use()
        betoSendsNote(server.origin, 3, "vista_una_vez" to "1")
        TestSession.signIn()
        TestSession.launch().use {
            openChat("Chats", "nota $tag")
            playNote()
            waitShown("Pausar nota de voz")
            // Once it has ended its button is off: a tap can't play it again.
            rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Reproducir nota de voz") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(0, shown("Pausar nota de voz"))
            // Its end is reported, so the server hands it out no more.
            val note = server.chats.messages.last { it.senderId == 2 && it.receiverId == 1 && it.type == "audio" }
            rule.waitUntil(10_000) { (1 to note.id) in server.chatActions.consumed }
        }
    }
}
