/*
 * Holds one user's profile as an immutable value: identity, counters, role flags, balance, and
 * nested profile sections such as links, blocks, stories, highlights, groups, audio and
 * notifications. Every property has a default, so a record can be built from partial data, with
 * missing fields left empty, zero, false or null.
 */
package app.sinfiltro.nativeapp.data

/**
 * Because every parameter has a default, the class can be built with no arguments, and copy() can
 * change a few fields while keeping the rest. Only avatar_url, cover_url, profile_music,
 * profile_voice and foto_perfil default to null. accesorio_perfil defaults to "ninguno" instead of
 * an empty string. Equality compares all fields, including the nested lists.
 */
data class UserDto(
    val id: Int = 0,
    val nombre: String = "",
    val usuario: String = "",
    val email: String = "",
    val avatar_url: String? = null,
    val cover_url: String? = null,
    val bio: String = "",
    val verified: Boolean = false,
    val posts_count: Int = 0,
    val followers_count: Int = 0,
    val following_count: Int = 0,
    val is_following: Boolean = false,
    val is_superadmin: Boolean = false,
    val is_admin: Boolean = false,
    val unread_notifications: Int = 0,
    val sic_balance: Int = 0,
    val estado: String = "",
    val nombre_fuente: String = "",
    val accesorio_perfil: String = "ninguno",
    val fecha_registro: String = "",
    val profile_info: ProfileInfoDto = ProfileInfoDto(),
    val privacy: ProfilePrivacyDto = ProfilePrivacyDto(),
    val profile_links: List<ProfileLinkDto> = emptyList(),
    val profile_blocks: List<ProfileBlockDto> = emptyList(),
    val stories: List<ProfileStoryDto> = emptyList(),
    val highlights: List<ProfileHighlightDto> = emptyList(),
    val profile_groups: List<ProfileGroupDto> = emptyList(),
    val profile_music: ProfileAudioDto? = null,
    val profile_voice: ProfileAudioDto? = null,
    val notifications: List<ProfileNotificationDto> = emptyList(),
    val foto_perfil: String? = null
)
