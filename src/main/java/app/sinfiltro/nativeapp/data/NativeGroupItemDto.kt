/*
 * Describes one group as a list item, with its counts, membership and VIP state. Every field has a
 * default, so the class can be built with no arguments.
 */
package app.sinfiltro.nativeapp.data

import com.google.gson.annotations.SerializedName

data class NativeGroupItemDto(
    val id: Int = 0,
    val nombre: String = "",
    val descripcion: String = "",
    val creator_id: Int = 0,
    val avatar_url: String? = null,
    val cover_url: String? = null,
    val preview: String = "",
    val fecha: String = "",
    val members: Int = 0,
    @SerializedName("private")
    val isPrivate: Boolean = false,
    val verified: Boolean = false,
    val is_member: Boolean = false,
    val unread: Int = 0,
    val mentions: Int = 0,
    val replies: Int = 0,
    val vip_active: Boolean = false,
    val vip_price: Int = 0,
    @SerializedName("es_mencion_ultimo")
    val isLastMention: Boolean = false
)
