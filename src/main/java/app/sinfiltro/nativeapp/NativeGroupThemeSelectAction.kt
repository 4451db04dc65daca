/*
 * Wraps one theme option as a no-argument callback that passes that option's id to onSelectTheme.
 */
package app.sinfiltro.nativeapp

private class NativeGroupThemeSelectAction(
    private val onSelectTheme: (String) -> Unit,
    private val item: NativeGameThemeOption,
) : () -> Unit {
    override fun invoke() {
        onSelectTheme(item.id)
    }
}
