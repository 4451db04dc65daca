/*
 * Holds the people and groups a message can be forwarded to, or the error that kept them from
 * loading.
 */
package app.sinfiltro.nativeapp.data

data class ShareRecipientsResponse(
    val ok: Boolean = false,
    val usuarios: List<ShareRecipientDto> = emptyList(),
    val grupos: List<ShareRecipientDto> = emptyList(),
    val error: String? = null,
)
