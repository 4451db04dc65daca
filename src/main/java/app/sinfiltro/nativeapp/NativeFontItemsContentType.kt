/*
 * Maps an index to contentType(items[index]), so per-font content types can be looked up by
 * position.
 */
package app.sinfiltro.nativeapp

import app.sinfiltro.nativeapp.data.NativeFontDto

internal class NativeFontItemsContentType(
    private val contentType: (NativeFontDto) -> Any?,
    private val items: List<NativeFontDto>,
) : (Int) -> Any? by { index -> contentType(items[index]) }
