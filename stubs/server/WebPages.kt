/*
 * The site's own pages that the app shows in its WebView for routes with no native screen: the
 * wallet (Billetera.php), notifications, the admin panel, a group's settings and web chat, and a
 * single post (index.php?publicacion=). Each is plain HTML built from the backend's state for the
 * signed-in user; without a session a page asks to sign in. The form actions posted to index.php
 * (accion=…) are answered by Feed.actions instead.
 */
package app.sinfiltro.stubs.server

import okhttp3.mockwebserver.MockResponse

class WebPages(private val server: StubServer) {
    init {
        server.route("Billetera.php") { call -> page(call, "Billetera") { user -> "<p>Saldo: ${user.sicBalance} monedas SIN</p>" } }
        server.route("notificaciones.php") { call -> page(call, "Notificaciones") { "<p>No tienes notificaciones nuevas.</p>" } }
        server.route("panel.php") { call ->
            page(call, "Panel") {
                "<p>${server.users.all.size} usuarios · ${server.feed.posts.size} publicaciones · ${server.groups.groups.size} grupos</p>"
            }
        }
        server.route("chatgrupales/grupo_configuracion.php") { call ->
            page(call, "Configuración del grupo") {
                val group = server.groups.byId(call.int("id")) ?: return@page "<p>Grupo no encontrado.</p>"
                "<h2>${escape(group.nombre)}</h2><p>${escape(group.descripcion)}</p><p>${group.memberIds.size} miembros</p>"
            }
        }
        server.route("chatgrupales/chat_grupos.php") { call ->
            // Pinning a message (sf_pin_action) is the group chat's.
            if (call.param("sf_pin_action").isNotBlank()) return@route server.groups.pinAction(call)
            // The page's entry form (VIP payment or join request) is the groups area's.
            if (call.form.containsKey("accion_vip")) return@route server.groups.submitAccess(call)
            // The chat's background, theme and private-talk proposals are the group chat's.
            if (call.param("accion").isNotBlank() || call.param("pv_action").isNotBlank()) return@route server.groupChat.pageAction(call)
            page(call, "Chat del grupo") { user ->
                val group = server.groups.byId(call.int("id")) ?: return@page "<p>Grupo no encontrado.</p>"
                "<h2>${escape(group.nombre)}</h2>" + (if (user.id in group.memberIds) server.groupChat.configScript(group, user) else "") + server.groups.messagesOf(group).joinToString("") { message ->
                    "<p><b>${escape(server.users.byId(message.senderId)?.nombre.orEmpty())}</b>: ${escape(message.text)}</p>"
                }
            }
        }
        server.route("index.php") { call ->
            server.feed.actions[call.param("accion")]?.invoke(call) ?: page(call, "Publicación") {
                val post = server.feed.posts.firstOrNull { it.id == call.int("publicacion") } ?: return@page "<p>Publicación no encontrada.</p>"
                "<p><b>${escape(server.users.byId(post.authorId)?.nombre.orEmpty())}</b></p><p>${escape(post.descripcion)}</p>"
            }
        }
    }

    private fun page(call: Call, title: String, body: (User) -> String): MockResponse {
        val user = call.user ?: return server.html(document("Sin/Filtro", "<p>Inicia sesión para continuar.</p>"), 401)
        return server.html(document(title, body(user)))
    }

    private fun document(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body><header id=\"topbar\" class=\"topbar\">$title</header><main>$body</main></body></html>"

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
