/*
 * Calls through MainActivity against the stand-in backend, with Beto's phone played from a session
 * of his own on the same endpoints (his offer, answer and candidates are what a peer sends): a call
 * from a conversation's header rings, connects once Beto answers and the signals have crossed the
 * server, and ends when he hangs up; calls from Beto answered (Ana's camera then renegotiates from
 * her side) and rejected; an engine whose call ended answering the next one; and a call's controls
 * (the camera refused before the answer, then microphone, speaker, camera with its new offer,
 * switching camera, a recording uploaded, hanging up).
 */
package app.sinfiltro.nativeapp

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaRecorder
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.TestSession.waitForText
import app.sinfiltro.stubs.server.CallRecord
import app.sinfiltro.stubs.server.StubServer
import java.io.File
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Six digits from the clock are added to Beto's message, so the conversation row can be found
     * by text that only this run wrote.
     */
    private val tag = System.nanoTime().toString().takeLast(6)
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Both are set in setUp; beto must come after server because Phone builds every URL from
     * server.origin.
     */
    private lateinit var server: StubServer
    private lateinit var beto: Phone

    /** Beto's side: his session, his requests, and the signals Ana's app sent him. */
    private inner class Phone {
        /**
         * Beto's requests use their own client and carry the session cookie by hand, so his
         * session stays apart from the one Ana's app holds.
         */
        private val client = OkHttpClient()
        /**
         * This is null until login; send turns it into an empty Cookie header, so the login
         * request itself goes out without a session.
         */
        private var cookie: String? = null
        val received = mutableListOf<JSONObject>()

        init {
            // Only the name=value part before the first ';' of Set-Cookie is kept; a login answer
            // without that header fails here with a null error.
            cookie = send("api/v1/login.php", "identificador" to "beto", "senha" to "beto123").use { it.header("Set-Cookie")!!.substringBefore(';') }
        }

        /**
         * With no fields this is a GET (dial), otherwise a form POST; the response is not closed
         * here, so each caller closes it with use.
         */
        private fun send(path: String, vararg fields: Pair<String, String>) = client.newCall(
            Request.Builder().url(server.origin + path).header("Cookie", cookie.orEmpty())
                .apply { if (fields.isNotEmpty()) post(FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()) }
                .build(),
        ).execute()

        /**
         * The body must be a JSON object, or parsing throws and the test fails.
         */
        fun post(path: String, vararg fields: Pair<String, String>) = JSONObject(send(path, *fields).use { it.body!!.string() })

        /**
         * The raw page text is returned, because the tests pull the call id out of it with the
         * LLAMADA_ID regex.
         */
        fun dial(userId: Int) = send("chat/llamar.php?usuario=$userId").use { it.body!!.string() }

        fun atender(id: Int, accion: String, vararg fields: Pair<String, String>) =
            post("chat/atender.php", "accion" to accion, "llamada_id" to "$id", *fields)

        /** Waits until Ana's app has sent a signal of this type, and returns its content. */
        fun awaitSignal(id: Int, type: String): JSONObject {
            // Each poll adds every signal fetched to received, so signals of another type that
            // arrive while waiting stay there for a later awaitSignal.
            rule.waitUntil(15_000) {
                val signals = atender(id, "senal_recibir").getJSONArray("senales")
                (0 until signals.length()).forEach { received += signals.getJSONObject(it) }
                received.any { it.getString("tipo") == type }
            }
            // The oldest matching signal is taken and removed, so a second wait for the same type,
            // such as the offer that turning the camera on renegotiates, needs a new signal.
            return received.first { it.getString("tipo") == type }.also { received.remove(it) }.getJSONObject("contenido")
        }

        /**
         * The description is sent first, then one fixed host candidate, both as JSON text in
         * contenido.
         */
        fun signal(id: Int, type: String, sdp: String) {
            val content = JSONObject().put("type", type).put("sdp", sdp).toString()
            assertTrue(atender(id, "senal_enviar", "tipo" to type, "contenido" to content).getBoolean("ok"))
            // sdpMid "0" and index 0 match the first m-line that sdp() writes, which always
            // carries a=mid:0.
            val ice = JSONObject().put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)
            assertTrue(atender(id, "senal_enviar", "tipo" to "ice", "contenido" to ice.toString()).getBoolean("ok"))
        }
    }

    /**
     * sdp("audio", "video") gives the four session lines, then m=audio with a=mid:0 and m=video
     * with a=mid:1, each line ending in CRLF, including the last.
     */
    private fun sdp(vararg kinds: String) = (listOf("v=0", "o=- 7 1 IN IP4 127.0.0.1", "s=-", "t=0 0") +
        kinds.flatMapIndexed { mid, kind -> listOf("m=$kind 9 UDP/TLS/RTP/SAVPF 96", "a=mid:$mid", "a=sendrecv") }).joinToString("\r\n", postfix = "\r\n")

    @Before
    fun setUp() {
        server = TestBackend.use()
        beto = Phone()
        // Both permissions are granted up front, so the call can open the microphone and camera
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Two cameras are registered: id "1" facing front and id "0" with default characteristics,
        // so switching camera has a second one to go to.
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    /**
     * The newest record in the server's call list; this throws if no call exists yet.
     */
    private fun lastCall() = server.calls.all.last()

    /** From the chat with Beto, Ana calls him; returns the call the server made. */
    private fun callBeto(button: String): CallRecord {
        // Beto writes to user 1, Ana, so a conversation row with this run's tag shows in her Chats
        // list.
        beto.post("chat/enviar.php", "receptor_id" to "1", "mensaje" to "Llámame $tag")
        rule.waitForText("Chats")
        rule.onNodeWithText("Chats").performClick()
        rule.waitForText("Llámame $tag")
        rule.onNodeWithText("Llámame $tag").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription(button)).fetchSemanticsNodes().isNotEmpty() }
        // The content description can match more than one node, and the last one is clicked.
        rule.onAllNodes(hasContentDescription(button)).onLast().performClick()
        rule.waitForText("Llamando...")
        // The test waits for a pending call from user 1 to user 2. The record returned is read
        // again later, and the tests expect its estado and tipo to follow the server's changes.
        rule.waitUntil(10_000) { server.calls.all.lastOrNull()?.let { it.callerId == 1 && it.calleeId == 2 && it.estado == "pendiente" } == true }
        return lastCall()
    }

    /** Beto answers Ana's call as his phone would: accept, then answer her offer. */
    private fun answer(call: CallRecord): JSONObject {
        // Beto's pending incoming call must be the one Ana just made.
        assertEquals(call.id, beto.post("chat/llamar.php", "accion" to "entrante").getJSONObject("llamada").getInt("id"))
        // Beto accepts before waiting for Ana's offer and candidate.
        assertTrue(beto.post("chat/llamar.php", "accion" to "aceptar", "llamada_id" to "${call.id}").getBoolean("ok"))
        val offer = beto.awaitSignal(call.id, "offer")
        beto.awaitSignal(call.id, "ice")
        // Beto answers with audio only, as a voice call expects.
        beto.signal(call.id, "answer", sdp("audio"))
        rule.waitForText("Llamada conectada")
        return offer
    }

    @Test
    fun callFromTheConversationRingsConnectsWhenAnsweredAndEndsWhenThePeerHangsUp() {
        TestSession.signIn()
        TestSession.launch().use {
            val call = callBeto("Llamar")
            val offer = answer(call)
            assertEquals("offer", offer.getString("type"))
            // A call started with "Llamar" offers audio and no video.
            assertTrue("m=audio" in offer.getString("sdp") && "m=video" !in offer.getString("sdp"))
            assertEquals("contestada", call.estado)

            beto.atender(call.id, "finalizar")
            rule.waitForText("Llamada finalizada")
            // The call screen is gone once the "Llamada finalizada" text no longer shows.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Llamada finalizada")).fetchSemanticsNodes().isEmpty() }
            assertEquals("finalizada", call.estado)
        }
    }

    @Test
    fun incomingCallIsAnsweredWithTheAppsAnswerOrRejectedForBothSides() {
        TestSession.signIn()
        TestSession.launch().use {
            // Here Beto dials user 1, so he is the caller and sends the offer once Ana has
            // answered.
            val answered = Regex("LLAMADA_ID = (\\d+)").find(beto.dial(1))!!.groupValues[1].toInt()
            rule.waitForText("Llamada entrante", 15_000)
            rule.waitForText("Beto")
            rule.onNodeWithContentDescription("Contestar").performClick()
            // Beto's offer is sent only after the server has the call as contestada.
            rule.waitUntil(10_000) { server.calls.all.first { it.id == answered }.estado == "contestada" }
            beto.signal(answered, "offer", sdp("audio"))
            val reply = beto.awaitSignal(answered, "answer")
            assertTrue("m=audio" in reply.getString("sdp"))
            beto.awaitSignal(answered, "ice")
            rule.waitForText("Llamada conectada")
            // Ana's camera renegotiates from the answering side; Beto's answer brings his video.
            rule.onNodeWithContentDescription("Activar cámara").performClick()
            rule.waitForText("Videollamada activa")
            assertTrue("m=video" in beto.awaitSignal(answered, "offer").getString("sdp"))
            // Answering with audio and video is what brings Beto's video into Ana's screen.
            beto.signal(answered, "answer", sdp("audio", "video"))
            rule.waitForText("Vídeo de Beto")
            beto.atender(answered, "finalizar")
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Llamada finalizada")).fetchSemanticsNodes().isEmpty() }

            val rejected = Regex("LLAMADA_ID = (\\d+)").find(beto.dial(1))!!.groupValues[1].toInt()
            rule.waitForText("Llamada entrante", 15_000)
            rule.onNodeWithContentDescription("Rechazar").performClick()
            // The rejection is checked from Beto's side by polling the call's state on the server.
            rule.waitUntil(10_000) { beto.atender(rejected, "estado").getJSONObject("llamada").getString("estado") == "rechazada" }
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("Llamada entrante")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun anEngineWhoseCallEndedAnswersTheNextIncomingCall() {
        TestSession.signIn()
        // The engine runs without the UI, on a scope of its own that is cancelled after the engine
        // is released.
        val scope = CoroutineScope(Dispatchers.IO)
        val engine = NativeCallEngine(app, scope)
        try {
            // A voice call to user 2 is started and hung up, which leaves the engine's state
            // ended.
            runBlocking { engine.startOutgoing(2, false); engine.hangUp() }
            assertTrue(engine.state.value.ended)
            val next = Regex("LLAMADA_ID = (\\d+)").find(beto.dial(1))!!.groupValues[1].toInt()
            // The same engine accepts Beto's call, and its ended flag must be cleared.
            runBlocking { engine.acceptIncoming(next, false) }
            assertFalse(engine.state.value.ended)
            beto.signal(next, "offer", sdp("audio"))
            assertTrue("m=audio" in beto.awaitSignal(next, "answer").getString("sdp"))
            beto.atender(next, "finalizar")
        } finally {
            engine.release()
            scope.cancel()
        }
    }

    /** The microphone behind Robolectric's recorder: a started recording writes its file. */
    @Implements(MediaRecorder::class)
    class RecordingMicrophone : ShadowMediaRecorder() {
        @Implementation
        override fun start() {
            super.start()
            File(outputPath).writeBytes(ByteArray(64) { it.toByte() })
        }
    }

    @Test
    @Config(shadows = [RecordingMicrophone::class])
    fun inCallControlsActOnTheCallAndHangingUpEndsItOnTheServer() {
        TestSession.signIn()
        TestSession.launch().use {
            val call = callBeto("Llamar")
            // The camera waits for the answer.
            rule.onNodeWithContentDescription("Activar cámara").performClick()
            rule.waitForText("Espera a que la otra persona conteste para activar la cámara.")
            assertEquals("voz", call.tipo)
            answer(call)

            rule.onNodeWithContentDescription("Silenciar").performClick()
            rule.waitForText("Micrófono silenciado")
            rule.onNodeWithContentDescription("Altavoz").performClick()
            rule.waitForText("Altavoz activo")
            // The speaker button is checked on the platform AudioManager, not only on the label.
            assertTrue(app.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn)

            // Turning the camera on renegotiates: a new offer carries video.
            rule.onNodeWithContentDescription("Activar cámara").performClick()
            rule.waitForText("Videollamada activa")
            // With the camera on, the server's record changes to video, and Beto receives a new
            // offer with an m=video line.
            assertEquals("video", call.tipo)
            assertTrue("m=video" in beto.awaitSignal(call.id, "offer").getString("sdp"))
            rule.onNodeWithContentDescription("Cambiar cámara").performClick()

            // The recording is uploaded when stopped.
            rule.onNodeWithContentDescription("Grabar").performClick()
            rule.waitForText("Grabando audio del micrófono...")
            rule.onNodeWithContentDescription("Detener grabación").performClick()
            rule.waitForText("Grabación guardada")
            // The first part of the call's only recording is the key the server's media store is
            // read by, and its stored bytes must match the 64 the shadow wrote.
            assertEquals(64, server.media.bytes(call.recordings.single().first)!!.size)

            rule.onNodeWithContentDescription("Colgar").performClick()
            rule.waitForText("Llamada finalizada")
            rule.waitUntil(10_000) { call.estado == "finalizada" }
            assertEquals("finalizada", beto.atender(call.id, "estado").getJSONObject("llamada").getString("estado"))
            // After hanging up, speakerphone must be off again.
            rule.waitUntil(5_000) { !app.getSystemService(AudioManager::class.java)!!.isSpeakerphoneOn }
        }
    }
}
