/*
 * Saved messages in their plain form: each item of guardar_mensajes.php?accion=listar (its text
 * or file, who wrote it and where); a tapped item that came from a chat opens that conversation,
 * a group one for a group message and a private one otherwise.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.Composable
import app.sinfiltro.nativeapp.data.ApiClient

@Composable
internal fun NativeSavedMessagesScreen(
    isDarkMode: Boolean,
    onBack: () -> Unit,
    onOpenConversation: (Boolean, Int) -> Unit,
) {
    NativeScreenScaffold(title = "Mensajes guardados", onBack = onBack) {
        NativeRemoteList(
            key = Unit,
            empty = "No tienes mensajes guardados.",
            load = {
                val response = ApiClient.api.savedChatMessages()
                if (!response.ok) error(response.error ?: "No se pudieron cargar los mensajes guardados.")
                response.mensajes
            },
        ) { saved ->
            val isGroup = saved.origen_tipo == "grupo"
            val where = if (isGroup) saved.grupo_nombre else saved.autor_nombre
            NativeListRow(saved.contenido.ifBlank { saved.nombre_archivo.ifBlank { saved.archivo } }, "$where · ${saved.fecha_guardado}") {
                val target = if (isGroup) saved.grupo_id else saved.conversacion_id
                if (target > 0) onOpenConversation(isGroup, target)
            }
        }
    }
}
