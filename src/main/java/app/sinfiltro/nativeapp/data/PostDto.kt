/*
 * Holds one post as a flat record: the post's text, counts and flags, its author, its media, its
 * flash expiry and the group it belongs to all sit side by side as fields. Because every field has
 * a default, a record can be built from any subset of values, and Kotlin also gives the class a
 * no-argument constructor.
 */
package app.sinfiltro.nativeapp.data

/**
 * Being a data class, two posts are equal only when every field matches. The default
 * flash_duration_seconds of 86400 equals 24 hours.
 */
data class PostDto(
    val id: Int = 0,
    val user_id: Int = 0,
    val nombre: String = "",
    val usuario: String = "",
    val descripcion: String = "",
    val tipo: String = "",
    val fecha: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val liked: Boolean = false,
    val guino_sent: Boolean = false,
    val avatar_url: String? = null,
    val has_story: Boolean = false,
    val media_kind: String = "none",
    val media_url: String? = null,
    val media_protected: Boolean = false,
    val circular_publication: Boolean = false,
    val is_flash: Boolean = false,
    val flash_expires_at: String? = null,
    val flash_duration_seconds: Int = 86400,
    val coins: Int = 0,
    val verified: Boolean = false,
    val group_id: Int = 0,
    val group_name: String = "",
    val group_description: String = "",
    val group_photo: String = "",
    val group_background: String = "",
    val group_verified: Boolean = false,
    val group_private: Boolean = false,
    val group_external: Boolean = false,
    val group_platform: String = "",
    val group_external_type: String = "grupo",
    val group_external_link: String = "",
    val group_external_photo: String = "",
    val group_external_background: String = ""
)
