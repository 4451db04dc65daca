/*
 * Voice and video calls of the stand-in backend: one small state machine per call (pendiente →
 * contestada → finalizada, or rechazada / perdida) and a queue of WebRTC signals per call.
 * GET chat/llamar.php?usuario=N creates a call to that user and answers the call page, whose script
 * names the new call (const LLAMADA_ID = n); its POST actions are entrante (the newest call ringing
 * for the signed-in user), aceptar and rechazar (by the callee, while it rings). chat/atender.php
 * serves the two parties: estado, senal_enviar (an offer, answer or ice for the other party),
 * senal_recibir (the other party's signals, each delivered once), video (the call becomes a video
 * call), finalizar (a call hung up before it was answered is missed for the callee) and
 * guardar_grabacion (the recorded audio stored with its duration). chat.php lists the calls between
 * the two users as the conversation's calls history.
 */
package app.sinfiltro.stubs.server

import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse

class CallSignal(val fromId: Int, val tipo: String, val contenido: String, var delivered: Boolean = false)

class CallRecord(
    val id: Int,
    val callerId: Int,
    val calleeId: Int,
    val fechaInicio: String,
    var tipo: String = "voz",
    var estado: String = "pendiente",
    var fechaFin: String? = null,
    var answeredAt: Long = 0L,
    var duracion: Int = 0,
    val signals: MutableList<CallSignal> = mutableListOf(),
    val recordings: MutableList<Pair<String, Int>> = mutableListOf(),
)

class Calls(private val server: StubServer) {
    val all = mutableListOf<CallRecord>()
    private var nextId = 1

    init {
        server.route("chat/llamar.php", ::llamar)
        server.route("chat/atender.php", ::atender)
        server.chats.threadFields += { viewer, peer, json ->
            json["llamadas"] = all.filter { setOf(it.callerId, it.calleeId) == setOf(viewer, peer) }.map(::json)
        }
    }

    private fun json(call: CallRecord) = linkedMapOf<String, Any?>(
        "id" to call.id, "emisor_id" to call.callerId, "receptor_id" to call.calleeId, "tipo" to call.tipo,
        "estado" to call.estado, "fecha_inicio" to call.fechaInicio, "fecha_fin" to call.fechaFin, "duracion" to call.duracion,
    )

    private fun answer(ok: Boolean, mensaje: String, extra: Map<String, Any?> = emptyMap()) =
        server.json(mapOf("ok" to ok, "mensaje" to mensaje) + extra)

    private fun llamar(call: Call): MockResponse {
        val viewer = call.user ?: return server.unauthorized()
        if (call.method == "GET") {
            val peer = server.users.byId(call.int("usuario"))
            if (peer == null || peer.id == viewer.id) return server.html("<p>Usuario no válido</p>", 404)
            val record = CallRecord(nextId++, viewer.id, peer.id, server.now())
            all += record
            return server.html(
                "<!doctype html><html><head><title>Llamada con ${peer.nombre}</title></head><body>" +
                    "<script>const LLAMADA_ID = ${record.id};</script></body></html>",
            )
        }
        if (call.param("accion") == "entrante") {
            val ringing = all.lastOrNull { it.calleeId == viewer.id && it.estado == "pendiente" }
                ?: return server.json(mapOf("ok" to true))
            val caller = server.users.byId(ringing.callerId)
            return server.json(mapOf("ok" to true, "llamada" to mapOf(
                "id" to ringing.id, "emisor_id" to ringing.callerId, "nombre" to caller?.nombre.orEmpty(),
                "foto" to caller?.avatar.orEmpty(), "tipo" to ringing.tipo,
            )))
        }
        val record = all.firstOrNull { it.id == call.int("llamada_id") && it.calleeId == viewer.id && it.estado == "pendiente" }
            ?: return answer(false, "La llamada ya no está disponible.")
        return when (call.param("accion")) {
            "aceptar" -> {
                record.estado = "contestada"
                record.answeredAt = System.currentTimeMillis()
                answer(true, "Llamada aceptada")
            }
            "rechazar" -> {
                end(record, "rechazada")
                answer(true, "Llamada rechazada")
            }
            else -> answer(false, "Acción no válida")
        }
    }

    private fun end(record: CallRecord, estado: String) {
        record.estado = estado
        record.fechaFin = server.now()
        if (record.answeredAt > 0) record.duracion = ((System.currentTimeMillis() - record.answeredAt) / 1000).toInt()
    }

    private fun atender(call: Call): MockResponse {
        val viewer = call.user ?: return server.unauthorized()
        val record = all.firstOrNull { it.id == call.int("llamada_id") && viewer.id in setOf(it.callerId, it.calleeId) }
            ?: return answer(false, "Llamada no disponible")
        val over = record.estado !in setOf("pendiente", "contestada")
        return when (call.param("accion")) {
            "estado" -> answer(true, "", mapOf("llamada" to json(record)))
            "senal_enviar" -> {
                val tipo = call.param("tipo")
                val contenido = call.param("contenido")
                val parsed = runCatching { JsonParser.parseString(contenido) }.getOrNull()?.takeIf { it.isJsonObject }
                when {
                    over -> answer(false, "La llamada ha terminado")
                    tipo !in setOf("offer", "answer", "ice") || parsed == null -> answer(false, "Señal no válida")
                    else -> {
                        record.signals += CallSignal(viewer.id, tipo, contenido)
                        answer(true, "Señal enviada")
                    }
                }
            }
            "senal_recibir" -> {
                val pending = record.signals.filter { it.fromId != viewer.id && !it.delivered }
                pending.forEach { it.delivered = true }
                server.json(mapOf("ok" to true, "senales" to pending.map {
                    mapOf("tipo" to it.tipo, "contenido" to JsonParser.parseString(it.contenido))
                }))
            }
            "video" -> {
                if (over) return answer(false, "La llamada ha terminado")
                record.tipo = "video"
                answer(true, "Vídeo activado")
            }
            "finalizar" -> {
                if (!over) end(record, if (record.estado == "pendiente") "perdida" else "finalizada")
                answer(true, "Llamada finalizada")
            }
            "guardar_grabacion" -> {
                val upload = call.files["audio"] ?: return answer(false, "Falta el audio")
                record.recordings += server.media.put("llamadas", upload) to call.int("duracion")
                answer(true, "Grabación guardada")
            }
            else -> answer(false, "Acción no válida")
        }
    }
}
