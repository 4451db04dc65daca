/*
 * Reports a send's outcome; ok stays false unless explicitly set.
 */
package app.sinfiltro.nativeapp.data

data class NativeSendResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
