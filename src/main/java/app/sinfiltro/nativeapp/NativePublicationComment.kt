/*
 * Holds one publication comment: author details, text and date, like and love counts, the viewer's
 * own reaction if any, deletion permission and reply fields.
 */
package app.sinfiltro.nativeapp

internal data class NativePublicationComment(
    val id: Int,
    val userId: Int,
    val name: String,
    val username: String,
    val photo: String,
    val text: String,
    val date: String,
    val likes: Int,
    val loves: Int,
    val myReaction: String?,
    val canDelete: Boolean,
    val parentId: Int,
    val replyToUsername: String,
    val visibleText: String
)
