/*
 * Models a messages response decoded with Gson: status and error fields, chat settings, a pending
 * mode proposal, raw request data, and the call and message lists.
 */
package app.sinfiltro.nativeapp.data

import com.google.gson.JsonElement

/**
 * Every parameter has a default, so Kotlin emits a no-arg constructor and JSON keys left out keep
 * these values; the two request fields stay unparsed JsonElement.
 */
data class NativeMessagesResponse(
    val ok: Boolean = false,
    val success: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val estado_actividad: String = "",
    val confidencial_activo: Boolean = false,
    val confidencial_desbloqueado: Boolean = false,
    val palabra: String? = null,
    val modo_eliminacion: String = "normal",
    val propuesta_modo: NativeModeProposalDto? = null,
    val solicitudes_recibidas: JsonElement? = null,
    val solicitudes_enviadas: JsonElement? = null,
    val solicitud_chat_recibida: Boolean = false,
    val solicitud_chat_enviada: Boolean = false,
    val llamadas: List<NativeCallDto> = emptyList(),
    val mensajes: List<NativeMessageDto> = emptyList()
)
