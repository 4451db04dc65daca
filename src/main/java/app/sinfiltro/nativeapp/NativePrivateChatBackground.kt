/*
 * A private chat's own background, kept on this device only. The header menu's "Fondo del chat"
 * opens the dialog: "Elegir imagen" copies the picked image into the app's files and names it in
 * the backgrounds preferences as bg_<conversation key>, which the screen reads when it opens;
 * "Restablecer fondo" drops it. Such a local background is the customBackground that a group's
 * server background gives way to, so the backdrop below draws it behind any chat's messages.
 */
package app.sinfiltro.nativeapp

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun NativePrivateChatBackgroundDialog(
    backgroundDialog: MutableState<Boolean>,
    backgroundPrefs: SharedPreferences,
    backgroundKey: String,
    customBackground: MutableState<String?>,
    error: MutableState<String?>,
) {
    val context = LocalContext.current
    val pickBackground = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runCatching {
            // A new name each time, so the backdrop reloads the new picture.
            val file = File(context.filesDir, "fondo_${backgroundKey}_${System.currentTimeMillis()}")
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            customBackground.value?.let { File(it).delete() }
            backgroundPrefs.edit().putString("bg_$backgroundKey", file.absolutePath).apply()
            customBackground.value = file.absolutePath
            backgroundDialog.value = false
        }.onFailure { error.value = "No se pudo guardar el fondo del chat." }
    }
    if (!backgroundDialog.value) return
    AlertDialog(
        onDismissRequest = { backgroundDialog.value = false },
        title = { Text("Fondo del chat") },
        text = {
            Column {
                Text("Solo tú verás este fondo.")
                TextButton(onClick = { pickBackground.launch("image/*") }) { Text("Elegir imagen") }
                TextButton(onClick = {
                    customBackground.value?.let { File(it).delete() }
                    backgroundPrefs.edit().remove("bg_$backgroundKey").apply()
                    customBackground.value = null
                }) { Text("Restablecer fondo") }
            }
        },
        confirmButton = { TextButton(onClick = { backgroundDialog.value = false }) { Text("Cerrar") } },
    )
}

@Composable
internal fun NativeLocalChatBackdrop(path: String) {
    val background by produceState<Bitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(path) }
    }
    background?.let { Image(it.asImageBitmap(), "Fondo del chat", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
}
