/*
 * Pairs an ok flag with an optional message and an event_id defaulting to zero.
 */
package app.sinfiltro.nativeapp.data

data class ScheduledOutingResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val event_id: Long = 0,
)
