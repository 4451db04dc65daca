package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.NativeFontDto

/**
 * Maps an index to key(items[index]). An index outside items throws.
 */
internal class NativeFontItemsKey(
    private val key: (NativeFontDto) -> Any,
    private val items: List<NativeFontDto>,
) : (Int) -> Any by { index -> key(items[index]) }
