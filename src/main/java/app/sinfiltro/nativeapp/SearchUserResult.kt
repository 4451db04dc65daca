/*
 * Holds one user found by search: profile fields plus publication, boomerang and story media
 * lists.
 */
package app.sinfiltro.nativeapp

internal data class SearchUserResult(
    val id: Int,
    val name: String,
    val username: String,
    val avatar: String,
    val bio: String,
    val status: String,
    val publications: List<SearchMediaResult>,
    val boomerangs: List<SearchMediaResult>,
    val stories: List<SearchMediaResult>,
)
