/*
 * Ends a Media3 Transformer clip export by writing its outcome into shared Compose state. Both
 * callbacks clear the exporting flag and drop the active transformer. On success, the output
 * file's absolute path is published; uploadProfileStory then prefers that path over the picked
 * URI. On failure, an error message is stored and the partial output file is removed.
 */
package app.sinfiltro.nativeapp

import androidx.compose.runtime.MutableState
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File

internal class ProfileClipExportListener(
    private val outputFile: File,
    private val isExportingClip: MutableState<Boolean>,
    private val activeTransformer: MutableState<Transformer?>,
    private val exportedClipPath: MutableState<String?>,
    private val exportError: MutableState<String?>
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        isExportingClip.value = false
        activeTransformer.value = null
        exportedClipPath.value = outputFile.absolutePath
    }

    override fun onError(
        composition: Composition,
        exportResult: ExportResult,
        exportException: ExportException
    ) {
        isExportingClip.value = false
        activeTransformer.value = null
        exportError.value = exportException.message ?: "No se pudo exportar el fragmento."
        // exportedClipPath is left as it was, so an earlier successful export path still stands.
        outputFile.delete()
    }
}
