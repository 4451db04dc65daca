/*
 * Draws the body of the "create group" dialog in Compose and turns taps into changes on state
 * holders that the caller passes in. The busy flag, dialog visibility, chosen photo URI, typed
 * name, error text and group list all arrive as MutableState. Edits made here are therefore seen
 * by the caller and by the action started from the create button. The user picks a photo through
 * the launcher, types a name, then presses create. That runs createGroupAction in the given scope
 * through launchSafely. While groupActionBusy is true, every interactive control is disabled.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.NativeGroupItemDto
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the theme colours, the photo launcher, the coroutine scope, the context and the shared
 * dialog state. A single instance owns no state of its own, so the same MutableState objects must
 * be passed in each time for the dialog to keep its contents between recompositions.
 */
internal class NativeGroupsWindowContent(
    private val secondaryFg: Color,
    private val fieldBg: Color,
    private val darkMode: Boolean,
    private val groupPhotoPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val dialogFg: Color,
    private val groupActionBusy: MutableState<Boolean>,
    private val createGroupDialog: MutableState<Boolean>,
    private val newGroupPhotoUri: MutableState<Uri?>,
    private val newGroupName: MutableState<String>,
    private val groupActionError: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val groups: MutableState<List<NativeGroupItemDto>>,
) {
    /**
     * Reads each state's value during composition, so changing any of them elsewhere (the busy
     * flag, the photo URI, the name or the error) makes this content recompose with the new
     * values.
     */
    @Composable
    operator fun invoke() {
        // Stacks the header, hint, photo picker, name field and buttons with a fixed 13.dp gap;
        // the uneven paddings give slightly more room at the top than at the bottom.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(start = 20.dp, top = 19.dp, end = 20.dp, bottom = 17.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(13.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                // Rounded badge behind the group icon; its fill switches between a dark and a
                // light tint on darkMode, while the icon itself stays NativeChatRed in both
                // themes.
                Box(
                    modifier =
                        Modifier
                            .size(43.dp)
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(15.dp))
                            .background(Color(if (darkMode) 0xFF3A2426L else 0xFFFFEEEEL)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.Groups, null, Modifier.size(23.dp), NativeChatRed)
                }
                androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
                // Weight 1f lets the title column take all width left after the 43.dp badge, the
                // 12.dp spacer and the 32.dp close button, pushing the close button to the far
                // edge.
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
                    horizontalAlignment = androidx.compose.ui.Alignment.Start,
                ) {
                    Text("Crear grupo", color = dialogFg, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text("Nuevo espacio de conversación", color = secondaryFg, fontSize = 11.sp)
                }
                // Closing is blocked twice while a create is running: the button is disabled, and
                // onClick re-checks the flag, so the dialog cannot be hidden while groupActionBusy
                // is true.
                androidx.compose.material3.IconButton(
                    onClick = {
                        if (!groupActionBusy.value) {
                            createGroupDialog.value = false
                        }
                    },
                    modifier = Modifier.size(32.dp),
                    enabled = !groupActionBusy.value,
                    content = { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.Default.Close, "Cerrar", modifier = androidx.compose.ui.Modifier.size(17.dp), tint = secondaryFg) },
                )
            }
            // Fixed hint text; a 17.sp line height on 12.sp text keeps wrapped lines readable in
            // the narrow dialog.
            Text(
                "El grupo se crea con tu cuenta como creador. La portada podrás configurarla después desde el perfil.",
                color = secondaryFg,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            // The whole row is the tap target for choosing a photo. It launches the picker with
            // four image MIME types as the Array<String> input the launcher's contract takes, and
            // it is not clickable while a create is running.
            androidx.compose.foundation.layout.Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(androidx.compose.foundation.shape.RoundedCornerShape(17.dp))
                        .background(fieldBg)
                        .border(1.dp, Color(if (darkMode) 0xFF323232L else 0xFFE7E7E7L), androidx.compose.foundation.shape.RoundedCornerShape(17.dp))
                        .clickable(enabled = !groupActionBusy.value) { groupPhotoPicker.launch(arrayOf("image/jpeg", "image/png", "image/webp", "image/gif")) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                content = {
                    Box(
                        modifier = Modifier.size(58.dp).clip(androidx.compose.foundation.shape.CircleShape).background(Color(if (darkMode) 0xFF3A3A3AL else 0xFFE8E8E8L)).border(1.dp, Color(if (darkMode) 0xFF383838L else 0xFFD8D8D8L), androidx.compose.foundation.shape.CircleShape),
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) {
                        // Shows a circular, cropped preview loaded by Coil from the chosen URI
                        // once one is set; with no URI it falls back to a camera icon, and the two
                        // labels beside it switch wording on the same null check.
                        if (newGroupPhotoUri.value != null) {
                            AsyncImage(model = newGroupPhotoUri.value, contentDescription = "Vista previa de la foto del grupo", modifier = Modifier.fillMaxSize().clip(androidx.compose.foundation.shape.CircleShape), contentScale = ContentScale.Crop)
                        } else {
                            Icon(Icons.Filled.PhotoCamera, null, Modifier.size(24.dp), secondaryFg)
                        }
                    }
                    androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
                    androidx.compose.foundation.layout.Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(3.dp),
                        horizontalAlignment = androidx.compose.ui.Alignment.Start,
                        content = {
                            Text(if (newGroupPhotoUri.value == null) "Foto del grupo" else "Foto seleccionada", color = dialogFg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Text(if (newGroupPhotoUri.value == null) "Añadir foto ahora" else "Toca para cambiar la foto", color = secondaryFg, fontSize = 11.sp)
                        },
                    )
                    androidx.compose.material3.Icon(Icons.Filled.Add, "Seleccionar foto", Modifier.size(21.dp), NativeChatRed)
                },
            )
            androidx.compose.foundation.layout.Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp), horizontalAlignment = androidx.compose.ui.Alignment.Start) {
                Text("NOMBRE DEL GRUPO", color = secondaryFg, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.7.sp)
                // The name field writes straight into newGroupName, which the create button also
                // reads to decide whether it is enabled.
                OutlinedTextField(
                    value = newGroupName.value,
                    onValueChange = { newGroupName.value = it.take(100) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(color = dialogFg, fontSize = 14.sp),
                    placeholder = { Text("Ej. Familia, Amigos, Trabajo", color = secondaryFg, fontSize = 13.sp) },
                    leadingIcon = { Icon(Icons.Outlined.Edit, null, Modifier.size(18.dp), secondaryFg) },
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = dialogFg, unfocusedTextColor = dialogFg, focusedBorderColor = NativeChatRed, unfocusedBorderColor = Color(if (darkMode) 0xFF323232L else 0xFFE5E5E5L), cursorColor = NativeChatRed, focusedContainerColor = fieldBg, unfocusedContainerColor = fieldBg, focusedLeadingIconColor = NativeChatRed, unfocusedLeadingIconColor = secondaryFg),
                )
                // The error line appears only when the message has a non-whitespace character, so
                // an empty or all-space groupActionError leaves no blank gap under the field.
                if (groupActionError.value.isNotBlank()) {
                    Text(groupActionError.value, color = NativeChatRed, fontSize = 11.sp, lineHeight = 15.sp)
                }
            }
            // Weights 1 and 1.25 split the row width left after the 9.dp gap, so cancel gets about
            // 44% and create about 56%.
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(9.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                // Cancel behaves exactly like the close icon: it only hides the dialog, leaves the
                // typed name and photo in their states, and is ignored while busy.
                androidx.compose.material3.Button(
                    onClick = {
                        if (!groupActionBusy.value) {
                            createGroupDialog.value = false
                        }
                    },
                    modifier = Modifier.weight(1f).height(44.dp),
                    enabled = !groupActionBusy.value,
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
                    colors =
                        androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = fieldBg,
                            contentColor = dialogFg,
                            disabledContainerColor = fieldBg.copy(alpha = 0.55f),
                            disabledContentColor = secondaryFg,
                        ),
                    content = { Text("Cancelar", fontWeight = FontWeight.SemiBold) },
                )
                // Builds the action from the same state holders shown in this dialog and hands it
                // to launchSafely on the given scope. Unlike cancel, onClick does not re-check the
                // busy flag, so only the enabled condition below stops a second launch.
                androidx.compose.material3.Button(
                    onClick = {
                        scope.launchSafely(block = createGroupAction(groupActionBusy, groupActionError, newGroupName, newGroupPhotoUri, context, groups, createGroupDialog))
                    },
                    modifier = Modifier.weight(1.25f).height(44.dp),
                    enabled = !groupActionBusy.value && newGroupName.value.trim().length >= 2,
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
                    colors =
                        androidx.compose.material3.ButtonDefaults.buttonColors(
                            containerColor = NativeChatRed,
                            contentColor = Color.White,
                            disabledContainerColor = NativeChatRed.copy(alpha = 0.45f),
                            disabledContentColor = Color.White.copy(alpha = 0.8f),
                        ),
                    content = {
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
                            content = { if (groupActionBusy.value) { androidx.compose.material3.CircularProgressIndicator(Modifier.size(14.dp), color = Color.White, strokeWidth = 2.dp); Text("Creando") } else { androidx.compose.material3.Icon(Icons.Filled.Groups, null, Modifier.size(16.dp)); Text("Crear grupo") } },
                        )
                    },
                )
            }
        }
    }
}
