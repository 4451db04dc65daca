/*
 * A callable that passes one fixed font to onSelectFont and then calls onDismiss, always in that
 * order.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.NativeFontDto

internal class NativeFontSelectAction(
    private val onSelectFont: (NativeFontDto?) -> Unit,
    private val font: NativeFontDto,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectFont(font)
        onDismiss()
    }
}
