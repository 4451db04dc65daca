package app.sinfiltro.nativeapp

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.sinfiltro.nativeapp.data.UserDto
import coil.compose.AsyncImage

/**
 * Declared on ColumnScope so its blocks stack inside the caller's Column. The three colours come
 * from the caller: fieldSurface fills cards and buttons, fg is for text, and muted is for
 * secondary text and the placeholder icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.ProfileEditSectionContent(
    fieldSurface: Color,
    user: UserDto,
    coverUri: MutableState<Uri?>,
    muted: Color,
    avatarUri: MutableState<Uri?>,
    avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    fg: Color,
    coverPicker: ManagedActivityResultLauncher<String, Uri?>,
    backgroundPicker: ManagedActivityResultLauncher<String, Uri?>,
    backgroundUri: MutableState<Uri?>,
    removeBackground: MutableState<Boolean>,
    accessory: MutableState<String>,
) {
    // The card is 174dp tall and its children are drawn in order: the cover, then the avatar
    // circle, then the label, so each later child sits on top of the earlier ones.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(174.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(fieldSurface),
    ) {
        // Reading .value during composition subscribes this block, so when the cover state gets a
        // new Uri the preview recomposes.
        val selectedCover = coverUri.value
        // For the saved URL, substringBefore('?') drops any query string before the
        // case-insensitive suffix test, so "cover.SIN?v=2" counts as a ".sin" file.
        if (selectedCover != null) {
            AsyncImage(
                model = selectedCover,
                contentDescription = "Vista previa de portada",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (user.cover_url?.substringBefore('?')?.endsWith(".sin", true) == true) {
            // ".sin" files are rendered by SinfGenericMedia instead of the image loader
            SinfGenericMedia(
                user.cover_url!!,
                "avatar",
                Modifier.fillMaxSize(),
                true,
            )
        } else {
            // The authenticated loader is obtained only in this branch, so a picked local Uri
            // never goes through it.
            val loader = rememberAuthenticatedImageLoader()
            AsyncImage(
                // Relative paths are resolved against the media host
                model =
                    user.cover_url?.let {
                        if (it.startsWith("http", true)) {
                            it
                        } else {
                            "https://media-host.example/".trimEnd('/') + "/" + it.trimStart('/')
                        }
                    },
                contentDescription = "Vista previa de portada",
                imageLoader = loader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The 88dp avatar circle sits in the card's bottom-left corner. shadow comes before clip
        // so the shadow is drawn outside the clipped circle, and the fieldSurface background shows
        // wherever no image covers it.
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(14.dp)
                    .size(88.dp)
                    .shadow(8.dp, CircleShape)
                    .clip(CircleShape)
                    .background(fieldSurface),
        ) {
            val selectedAvatar = avatarUri.value
            if (selectedAvatar != null) {
                AsyncImage(
                    model = selectedAvatar,
                    contentDescription = "Vista previa de foto de perfil",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (user.avatar_url?.substringBefore('?')?.endsWith(".sin", true) == true) {
                // The clip to CircleShape is passed to SinfGenericMedia here because the avatar,
                // unlike the cover, must stay round.
                SinfGenericMedia(
                    user.avatar_url!!,
                    "avatar",
                    Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    true,
                )
            } else if (!user.avatar_url.isNullOrBlank()) {
                // A null or blank avatar_url skips this branch and falls through to the
                // placeholder icon. The cover has no such check and gets no placeholder.
                val loader = rememberAuthenticatedImageLoader()
                // The non-null assertion holds because the branch condition already rejected null.
                val avatarUrl = user.avatar_url!!
                AsyncImage(
                    model =
                        if (avatarUrl.startsWith("http", true)) {
                            avatarUrl
                        } else {
                            "https://media-host.example/".trimEnd('/') + "/" + avatarUrl.trimStart('/')
                        },
                    contentDescription = "Vista previa de foto de perfil",
                    imageLoader = loader,
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Placeholder shown only when there is neither a picked Uri nor a saved
                // avatar_url.
                Icon(
                    Icons.Default.Person,
                    contentDescription = null,
                    tint = muted,
                    modifier = Modifier.align(Alignment.Center).size(42.dp),
                )
            }
        }
        // The padding before background offsets the pill 14dp from the corner, and the padding
        // after it spaces the text inside. RoundedCornerShape(50) uses a 50 percent radius, which
        // gives fully round ends.
        Text(
            "Vista previa",
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(14.dp)
                    .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons use weight(1f), so they split the row width equally.
        Button(
            onClick = { avatarPicker.launch("image/*") },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = fieldSurface, contentColor = fg),
        ) { Text("Elegir foto") }
        Button(
            onClick = { coverPicker.launch("image/*") },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = fieldSurface, contentColor = fg),
        ) { Text("Elegir portada") }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Fondo permanente",
                color = fg,
                fontWeight = FontWeight.SemiBold,
            )
            // This subtitle depends only on backgroundUri. Ticking the remove checkbox does not
            // change it, except that ticking also clears the picked Uri.
            Text(
                if (backgroundUri.value == null) "Conserva el fondo actual" else "Nuevo fondo seleccionado",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Button(
            onClick = { backgroundPicker.launch("image/*") },
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = fieldSurface, contentColor = fg),
        ) { Text("Elegir") }
    }
    // The background preview appears only after a new image has been picked. The current saved
    // background is never shown here.
    val selectedBackground = backgroundUri.value
    if (selectedBackground != null) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(112.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(fieldSurface),
        ) {
            AsyncImage(
                model = selectedBackground,
                contentDescription = "Vista previa del fondo",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unticking does not bring back a previously picked Uri. Picking a background after
        // ticking leaves removeBackground true, so both states can be set at the same time.
        Checkbox(
            checked = removeBackground.value,
            onCheckedChange = {
                removeBackground.value = it
                // Removing the background discards any newly picked one
                if (it) {
                    backgroundUri.value = null
                }
            },
        )
        Text("Quitar el fondo actual", color = fg)
    }
    // The menu's open state is local and kept with remember, so it survives recomposition but not
    // a configuration change.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded.value,
        onExpandedChange = { expanded.value = it },
    ) {
        // The field is read-only and ignores typing. It shows accessory.value as stored, so
        // choosing "gala" displays "gala" rather than its label, and "Sin accesorio" leaves the
        // field empty.
        OutlinedTextField(
            value = accessory.value,
            onValueChange = {},
            readOnly = true,
            label = { Text("Accesorio") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded.value) },
            modifier =
                Modifier
                    .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedTextColor = fg,
                    unfocusedTextColor = fg,
                    focusedContainerColor = fieldSurface,
                    unfocusedContainerColor = fieldSurface,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                ),
        )
        // Dismissing the menu, for example by tapping outside it, only closes it and leaves the
        // accessory unchanged.
        ExposedDropdownMenu(expanded.value, { expanded.value = false }) {
            // Each pair is a stored value and its label. The null option is turned into an empty
            // string by orEmpty, so an empty accessory string means no accessory.
            listOf(
                null to "Sin accesorio",
                "gala" to "Sala",
                "cartska" to "Cartska",
            ).forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        accessory.value = value.orEmpty()
                        expanded.value = false
                    },
                )
            }
        }
    }
}
