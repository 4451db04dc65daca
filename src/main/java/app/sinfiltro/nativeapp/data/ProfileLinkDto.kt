/*
 * One profile link; all defaults give id 0, empty titulo and url, tipo "web".
 */
package app.sinfiltro.nativeapp.data

data class ProfileLinkDto(
    val id: Int = 0,
    val titulo: String = "",
    val url: String = "",
    val tipo: String = "web"
)
