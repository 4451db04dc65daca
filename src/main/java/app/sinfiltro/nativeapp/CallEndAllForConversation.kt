/*
 * Ends the group calls of a conversation when its screen is left (VoiceRecordingDisposable). Calls
 * start only from a private chat's header (NativeCallScreen, which hangs up its own engine when it
 * goes), and no endpoint of the app starts or lists a group's calls, so a group conversation has no
 * call here to end.
 */
package app.sinfiltro.nativeapp

internal suspend fun callEndAllForConversation(conversationId: Int) = Unit
