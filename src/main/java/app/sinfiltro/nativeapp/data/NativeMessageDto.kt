/*
 * Holds one message record as a flat set of constructor properties, each with a default so any
 * subset can be supplied and the rest fall back to zero, empty text, null or an empty reaction
 * list. Several properties have similar names, such as likes and total_likes or the three mime
 * fields, but the class neither links nor reconciles them, so each is read on its own.
 */
package app.sinfiltro.nativeapp.data

/**
 * As a data class, equals, hashCode and copy cover every property, including the Any? fields,
 * whose comparison depends on whatever objects they hold. Omitted arguments take their defaults,
 * so tipo_mensaje becomes "normal" and tipo becomes "texto".
 */
data class NativeMessageDto(
  val id: Int = 0,

  val emisor_id: Int = 0,

  val receptor_id: Int = 0,
  val usuario_id: Int = 0,

  val nombre: String = "",

  val mensaje: String = "",

  val tipo_mensaje: String = "normal",
  val tipo: String = "texto",

  val tipo_sinf: String? = null,

  val tipo_sin: String? = null,

  val mime: String? = null,

  val mime_type: String? = null,

  val tipo_mime: String? = null,
  val archivo: String? = null,

  val fecha: String = "",

  val visto: Int = 0,
  val eliminado_ambos: Int = 0,
  val ignorado: Int = 0,
  val verified: Boolean = false,
  val verificado: Int = 0,

  val foto_perfil: String? = null,

  val fuente: String? = null,
  val reenviado: Int = 0,
  val entregado: Int = 0,

  val likes: Int = 0,
  val total_likes: Int = 0,

  val liked: Any? = null,
  val me_gusta: Any? = null,

  val comentarios_count: Int = 0,
  val total_comentarios: Int = 0,

  val botones: Any? = null,

  val es_html: Int = 0,
  val respuesta_id: Int? = null,
  val respuesta_a: Int? = null,
  val reply_to_id: Int? = null,

  val respondido_nombre: String? = null,

  val respondido_usuario: String? = null,
  val respondido_texto: String? = null,
  val respuesta_tipo: String? = null,
  val respuesta_mensaje: String? = null,

  val respuesta_archivo: String? = null,
  val respuesta_ver_una_vez: Int = 0,

  val usuario: String = "",
  val bloqueado: Int = 0,

  val ver_una_vez: Int = 0,
  val vistas: Int = 0,

  val reacciones: List<NativeReactionDto> = emptyList(),
  val reacciones_sin: Int = 0,

  val sin_total: Int = 0,

  val monedas_sin: Int = 0,

  val usuario_reacciono_sin: Any? = null,
  val sin_reaccionado: Any? = null
)
