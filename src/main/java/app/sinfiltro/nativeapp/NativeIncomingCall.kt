/*
 * Holds one incoming call's caller id, name, optional photo and call type.
 */
package app.sinfiltro.nativeapp

data class NativeIncomingCall(
    val id: Int,
    val callerId: Int,
    val name: String,
    val photo: String?,
    val type: String
)
