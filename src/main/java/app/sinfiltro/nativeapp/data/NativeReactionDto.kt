/*
 * Pairs an emoji with its total; usuario_reacciono is untyped Any? and defaults to null.
 */
package app.sinfiltro.nativeapp.data

data class NativeReactionDto(
    val emoji: String = "",
    val total: Int = 0,
    val usuario_reacciono: Any? = null,
)
