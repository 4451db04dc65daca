/*
 * Sets the given message as the reply target when invoked, replacing any earlier target.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState

import app.sinfiltro.nativeapp.data.NativeMessageDto

internal class ReplyToMessageAction(
    private val msg: NativeMessageDto,
    private val replyMessage: MutableState<NativeMessageDto?>
) : () -> Unit {
    override fun invoke() {
        replyMessage.value = msg
    }
}
