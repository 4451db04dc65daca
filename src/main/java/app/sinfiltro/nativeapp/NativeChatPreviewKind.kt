/*
 * Names the kinds of preview a chat item can show.
 */
package app.sinfiltro.nativeapp

internal enum class NativeChatPreviewKind {
    VOICE,
    STICKER,
    HTML,
}
