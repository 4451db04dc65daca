/*
 * Pairs a local File with the MIME type string describing it.
 */
package app.sinfiltro.nativeapp

import java.io.File

internal data class NativeSinfPreviewFile(
    val file: File,
    val mime: String,
)
