/*
 * Ends the group calls of a conversation when its screen is left (VoiceRecordingDisposable). The
 * call engine is not in the build yet (the calls issue brings NativeCallEngine and NativeCallApi),
 * so no call can be going and there is nothing to end until that issue fills this in.
 */
package app.sinfiltro.nativeapp

internal suspend fun callEndAllForConversation(conversationId: Int) = Unit
