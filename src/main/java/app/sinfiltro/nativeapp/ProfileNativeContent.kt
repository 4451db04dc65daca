/*
 * Renders the body of a profile screen inside a lazy list item: the avatar with an optional music
 * spectrum, name and handle, status, bio, action buttons, detail grids, custom blocks, links and
 * group cards. All live state comes in as MutableState holders owned by the caller, so following,
 * blocking and story viewing write straight back into the screen's state instead of returning
 * results. Follow and block requests run in the supplied coroutine scope through launchSafely and
 * use busy flags so each action has only one request in flight.
 * ProfileGroupCard draws each group entry and sends every tap to the same onGroups callback.
 */
package app.sinfiltro.nativeapp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.nativeapp.data.ProfileGroupDto
import app.sinfiltro.nativeapp.data.UserDto
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

/**
 * Lays out one profile and chooses the action area by isOwnProfile: the owner gets settings and
 * share, while others get follow, message, share and block, or a locked placeholder for private
 * accounts. Theme colours, detail pairs and favourite pairs are computed by the caller and only
 * drawn here. The follow and block handlers change isFollowing, followBusy, isBlocked and
 * blockBusy in place, and the caller sees those changes through the same holders.
 */
@Composable
internal fun LazyItemScope.ProfileNativeContent(
    user: UserDto,
    profileText: Color,
    isOwnProfile: Boolean,
    foreground: Color,
    darkMode: Boolean,
    blockBusy: MutableState<Boolean>,
    blockCsrf: MutableState<String>,
    isBlocked: MutableState<Boolean>,
    context: Context,
    profileStoryScope: CoroutineScope,
    onEdit: () -> Unit,
    detailPairs: List<Pair<String, String>>,
    glass: Color,
    line: Color,
    favoritePairs: List<Pair<String, String>>,
    profileAccent: Color,
    profileStoryItems: MutableState<List<NativeStoryItem>>,
    activeProfileViewerItems: MutableState<List<NativeStoryItem>>,
    showProfileStoryViewer: MutableState<Boolean>,
    ghostMode: Boolean,
    displayName: String,
    requestSpectrumPermission: () -> Unit,
    spectrumPermissionGranted: MutableState<Boolean>,
    isFollowing: MutableState<Boolean>,
    followBusy: MutableState<Boolean>,
    followersCount: MutableState<Int>,
    onMessages: () -> Unit,
    onGroups: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Transparent)
            .padding(start = 28.dp, end = 28.dp, bottom = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Music playback and spectrum state are reset whenever another profile is shown
        val profileMusicPlaying = remember(user.id) { mutableStateOf(false) }
        // Sixty-four spectrum levels, each starting at 0.04, are keyed to the user like the
        // playing flag, so a newly shown profile starts with flat bars.
        val activeBars = remember(user.id) { mutableStateOf(List(64) { 0.04f }) }
        // The box has the same 75dp height as the avatar, so the spectrum overlay and the
        // permission tap target cover exactly the avatar band.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().height(75.dp), contentAlignment = Alignment.TopCenter) {
            ProfileNativeBoxContent(
                user = user,
                darkMode = darkMode,
                profileAccent = profileAccent,
                profileStoryScope = profileStoryScope,
                profileStoryItems = profileStoryItems,
                activeProfileViewerItems = activeProfileViewerItems,
                showProfileStoryViewer = showProfileStoryViewer,
                ghostMode = ghostMode,
                context = context,
                displayName = displayName,
                profileMusicPlaying = profileMusicPlaying,
                profileMusicSpectrum = activeBars,
                requestSpectrumPermission = requestSpectrumPermission,
                spectrumPermissionGranted = spectrumPermissionGranted,
            )
            // Bars appear only when the permission has been granted and the playing flag is true;
            // with permission but no playback, only the avatar shows.
            if (spectrumPermissionGranted.value) {
                if (profileMusicPlaying.value) {
                    SpectrumBars(modifier = Modifier.fillMaxWidth().height(75.dp), bars = activeBars)
                }
            } else {
                // The interaction source is remembered so the clickable keeps one instance across
                // recompositions, and indication = null removes the ripple, so the overlay stays
                // invisible while catching taps that request the permission.
                val spectrumPromptInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = spectrumPromptInteraction,
                            indication = null,
                            onClick = requestSpectrumPermission,
                        ),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name can wrap to two lines and then ends in an ellipsis, so long names cannot
            // push the badge off the row.
            Text(
                displayName,
                color = profileText,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 28.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The badge and its spacer are added only for verified users, so an unverified name
            // stays centred on its own.
            if (user.verified) {
                Spacer(Modifier.width(7.dp))
                Icon(
                    Icons.Filled.Verified,
                    contentDescription = "Cuenta verificada",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF1877F2),
                )
            }
        }
        // The handle is shown with a leading @ only when it has visible characters, so a blank
        // handle leaves no stray @.
        if (user.usuario.isNotBlank()) {
            Text(
                "@${user.usuario}",
                color = profileText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 7.dp),
            )
        }
        // Status needs both the privacy switch and non-blank text; with the switch off, a filled
        // status stays hidden.
        if (user.privacy.mostrar_estado && user.estado.isNotBlank()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.padding(top = 6.dp),
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFF10B981)))
                Spacer(Modifier.width(6.dp))
                Text(
                    user.estado,
                    color = profileText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        if (user.bio.isNotBlank()) {
            Text(
                user.bio,
                color = profileText,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            )
        }
        // Everything in this branch applies only to other people's profiles.
        if (!isOwnProfile) {
            // Locked means a private account the viewer does not follow; for example,
            // cuenta_privada = true and isFollowing = false gives true, which replaces the follow,
            // message and share row with the placeholder.
            val followLocked = user.privacy.cuenta_privada && !isFollowing.value
            if (followLocked) {
                // The private-account action has an empty click handler, so it is only a label;
                // the block button below still shows.
                ProfileAction(
                    "Cuenta privada",
                    Icons.Filled.Security,
                    foreground,
                    darkMode,
                    Modifier.fillMaxWidth().padding(top = 20.dp),
                ) { }
            } else {
                Row(
                    Modifier.fillMaxWidth().padding(top = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label and icon follow isFollowing, so the optimistic flip below updates
                    // the button at once.
                    ProfileAction(
                        if (isFollowing.value) "Siguiendo" else "Seguir",
                        if (isFollowing.value) Icons.Filled.PersonOutline else Icons.Filled.Add,
                        foreground,
                        darkMode,
                        Modifier.weight(1f),
                    ) {
                        // The busy flag ignores repeat taps while a request is running; it is set
                        // before the coroutine starts, so a fast second tap already sees it.
                        if (!followBusy.value) {
                            followBusy.value = true
                            profileStoryScope.launchSafely {
                                // The old value is kept so a failed request can restore it after
                                // the optimistic flip on the next line.
                                val wasFollowing = isFollowing.value
                                isFollowing.value = !wasFollowing
                                runCatching {
                                    ApiClient.api.toggleFollow(user.id)
                                }.onSuccess { response ->
                                    // A refused toggle shows the server's message; an
                                    // accepted one brings the server's follower count.
                                    if (response.ok) {
                                        followersCount.value = response.total_seguidores
                                    } else {
                                        Toast.makeText(context, response.mensaje ?: "No se pudo actualizar el seguimiento", Toast.LENGTH_SHORT).show()
                                    }
                                    // The server's answer replaces the optimistic value, so the
                                    // button ends in the server's state even if the flip guessed
                                    // wrong.
                                    isFollowing.value = response.siguiendo
                                }.onFailure {
                                    // Any exception from the call restores the earlier state and
                                    // shows a short toast.
                                    isFollowing.value = wasFollowing
                                    Toast.makeText(context, "No se pudo actualizar el seguimiento", Toast.LENGTH_SHORT).show()
                                }
                                // The busy flag is cleared after success and failure alike, so
                                // the button accepts taps again.
                                followBusy.value = false
                            }
                        }
                    }
                    // Messaging is handed entirely to the caller's callback.
                    ProfileAction("Mensaje", Icons.Filled.Send, foreground, darkMode, Modifier.weight(1f), onClick = onMessages)
                    ProfileAction("Compartir", Icons.Filled.Share, foreground, darkMode, Modifier.weight(1f)) {
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, "https://social.example/@${user.usuario}")
                        }
                        // Any exception from starting the chooser is swallowed by runCatching, so
                        // a failed share does nothing instead of crashing.
                        runCatching { context.startActivity(Intent.createChooser(shareIntent, "Compartir perfil")) }
                    }
                }
            }
            // The block toggle is shown for every other user, including private ones, and its
            // label follows isBlocked.
            ProfileAction(
                if (isBlocked.value) "Desbloquear usuario" else "Bloquear usuario",
                Icons.Filled.Security,
                profileText,
                darkMode,
                Modifier.fillMaxWidth().padding(top = 9.dp),
            ) {
                // An action starts only when no block request is running and a CSRF value is
                // present, because both the block and unblock calls send that value.
                if (!blockBusy.value && blockCsrf.value.isNotBlank()) {
                    if (!isBlocked.value) {
                        // Blocking asks for confirmation first; unblocking runs directly
                        val dialog = AlertDialog.Builder(
                            context,
                            if (darkMode) {
                                // The dialog theme is chosen by darkMode so it matches the screen
                                // before the show listener adds its colours.
                                android.R.style.Theme_Material_Dialog_Alert
                            } else {
                                android.R.style.Theme_Material_Light_Dialog_Alert
                            },
                        )
                            .setMessage("¿Quieres bloquear a esta persona?")
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Bloquear") { _, _ ->
                                blockBusy.value = true
                                // The request runs only after the user confirms; blockBusy is set
                                // at the moment of confirmation, not when the dialog opens.
                                profileStoryScope.launchSafely {
                                    // The CSRF value is read again inside the coroutine rather
                                    // than captured when the dialog was built. Only a successful
                                    // call marks the user as blocked; a refusal shows its message.
                                    toggleBlock(user, isBlocked, blockCsrf, context, blockBusy)
                                }
                            }
                            .create()
                        // The colours are applied in the show listener because the dialog window
                        // and its buttons exist only once the dialog is shown; before that,
                        // getButton gives null.
                        if (darkMode) {
                            dialog.setOnShowListener {
                                // A dark window background replaces the theme's default in dark
                                // mode.
                                dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.rgb(34, 34, 34)))
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(android.graphics.Color.WHITE)
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(android.graphics.Color.LTGRAY)
                            }
                        }
                        dialog.show()
                    } else {
                        // Unblocking skips confirmation and goes straight to the request, using
                        // the same busy and CSRF rules as blocking.
                        blockBusy.value = true
                        profileStoryScope.launchSafely {
                            // isBlocked is cleared only on success; a failure leaves the user
                            // blocked, and blockBusy is reset after either outcome.
                            unblockUser(user, blockCsrf, context, isBlocked, blockBusy)
                        }
                    }
                } else if (blockCsrf.value.isBlank()) {
                    // This toast appears only when the CSRF value is blank; a tap while a request
                    // is running with a CSRF value present does nothing.
                    Toast.makeText(context, "No se pudo preparar la seguridad. Recarga el perfil.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The owner's first action opens profile settings through the caller's onEdit.
        if (isOwnProfile) {
            ProfileAction(
                "Configuración del perfil",
                Icons.Filled.Settings,
                foreground,
                darkMode,
                Modifier.fillMaxWidth().padding(top = 22.dp),
                onClick = onEdit,
            )
        }
        // Both branches share the same profile text; they differ only in top padding, 9dp under
        // the owner's settings button and 22dp under the other user's action area.
        if (isOwnProfile) {
            ProfileAction(
                "Compartir",
                Icons.Filled.Share,
                foreground,
                darkMode,
                Modifier.fillMaxWidth().padding(top = 9.dp),
            ) {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, "https://social.example/@${user.usuario}")
                }
                // A failure to start the chooser is ignored here, as in the other share handlers.
                runCatching { context.startActivity(Intent.createChooser(shareIntent, "Compartir perfil")) }
            }
        } else {
            ProfileAction(
                "Compartir",
                Icons.Filled.Share,
                foreground,
                darkMode,
                Modifier.fillMaxWidth().padding(top = 22.dp),
            ) {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, "https://social.example/@${user.usuario}")
                }
                runCatching { context.startActivity(Intent.createChooser(shareIntent, "Compartir perfil")) }
            }
        }
        // The detail grid is drawn only when the caller produced pairs, so an empty list leaves no
        // gap.
        if (detailPairs.isNotEmpty()) {
            ProfileMetaGrid(
                items = detailPairs,
                primary = profileText,
                glass = glass,
                line = line,
                modifier = Modifier.padding(top = 20.dp),
            )
        }
        // The favourites grid uses a smaller top gap because it usually follows the detail grid.
        if (favoritePairs.isNotEmpty()) {
            ProfileMetaGrid(
                items = favoritePairs,
                primary = profileText,
                glass = glass,
                line = line,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
        // Each custom block becomes one rounded card, in list order.
        if (user.profile_blocks.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                user.profile_blocks.forEach { block ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(18.dp))
                            .background(glass)
                            .padding(16.dp),
                    ) {
                        // The title line is left out when blank.
                        if (block.titulo.isNotBlank()) {
                            Text(
                                block.titulo,
                                color = profileText,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.ExtraBold,
                            )
                        }
                        // The content gets its 7dp top gap only when a title sits above it, so a
                        // card without a title has no empty space at the top.
                        Text(
                            block.contenido,
                            color = profileText,
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                            modifier = Modifier.padding(top = if (block.titulo.isNotBlank()) 7.dp else 0.dp),
                        )
                    }
                }
            }
        }
        // The website row appears only when the field has text.
        if (user.profile_info.sitio_web.isNotBlank()) {
            ProfileLinkRow(
                "Sitio web",
                user.profile_info.sitio_web,
                profileText,
                glass,
                line,
            ) {
                val url = if (user.profile_info.sitio_web.startsWith("http")) user.profile_info.sitio_web else "https://${user.profile_info.sitio_web}"
                // A value Android cannot open is ignored by runCatching and does not crash.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }
        // Links need both the privacy switch and at least one entry.
        if (user.privacy.mostrar_enlaces && user.profile_links.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Each row's label uses the title, then the type, then "Enlace"; for example, a
                // blank title and type "blog" give "blog". URLs get the same https prefixing as
                // the website row.
                user.profile_links.forEach { link ->
                    ProfileLinkRow(link.titulo.ifBlank { link.tipo.ifBlank { "Enlace" } }, link.url, profileText, glass, line) {
                        val url = if (link.url.startsWith("http")) link.url else "https://${link.url}"
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }
                }
            }
        }
        // The groups section, with its header, is drawn only when the user belongs to at least one
        // group.
        if (user.profile_groups.isNotEmpty()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Filled.Groups, contentDescription = null, tint = profileText, modifier = Modifier.size(18.dp))
                    Text("Grupos", color = profileText, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                }
                // Every card calls the same onGroups, so the tapped group's identity is not passed
                // on.
                user.profile_groups.forEach { group ->
                    ProfileGroupCard(group, darkMode, profileText) { onGroups() }
                }
            }
        }
    }
}

/**
 * Draws one clickable group row: a 54dp circular image or initial, the cleaned name and a short
 * description, and a trailing chevron. The background shade depends on darkMode, and the whole
 * row, at least 72dp tall, is the tap target.
 */
@Composable
private fun ProfileGroupCard(
    group: ProfileGroupDto,
    darkMode: Boolean,
    primary: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (darkMode) Color(0xE6191919) else Color(0x0B000000))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The extension check drops any query string and ignores case; for example, "a/b.SIN?v=2"
        // becomes "a/b.SIN", which matches, so the media goes to SinfGenericMedia instead of the
        // image loader.
        if (group.foto.isNotBlank() && group.foto.substringBefore('?').endsWith(".sin", true)) {
            SinfGenericMedia(group.foto, "miniatura", Modifier.size(54.dp).clip(CircleShape), true)
        } else if (group.foto.isNotBlank()) {
            // Any other non-blank photo is resolved to an absolute URL and loaded with the
            // authenticated loader, cropped to fill the circle.
            AsyncImage(
                model = absoluteUrl(group.foto),
                contentDescription = group.nombre,
                imageLoader = rememberAuthenticatedImageLoader(),
                modifier = Modifier.size(54.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without a photo, a solid circle shows the group's initial.
            Box(
                Modifier
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(if (darkMode) Color(0xFF30343A) else Color(0xFF202020)),
                contentAlignment = Alignment.Center,
            ) {
                // The initial comes from the cleaned name and is upper-cased; for example, "
                // club" that cleans to "club" shows "C", and an empty cleaned name falls back to
                // "G".
                Text(
                    cleanNativeDisplayName(group.nombre).firstOrNull()?.uppercaseChar()?.toString() ?: "G",
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        // weight(1f) gives the text column all the leftover width, so long names are cut to one
        // line with an ellipsis before the chevron.
        Column(
            Modifier.weight(1f).padding(start = 12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                cleanNativeDisplayName(group.nombre),
                color = primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The description is optional, dimmed to 78% alpha and cut at two lines.
            if (group.descripcion.isNotBlank()) {
                Text(
                    group.descripcion,
                    color = primary.copy(alpha = 0.78f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        // The chevron is only a visual hint; taps are handled by the whole row's clickable.
        Text("›", color = primary, fontSize = 27.sp, modifier = Modifier.padding(horizontal = 7.dp))
    }
}

/**
 * One rounded action button of the profile: an icon and a label in the given colour, on a tint
 * that follows the theme; the whole button is the tap target.
 */
@Composable
private fun ProfileAction(
    label: String,
    icon: ImageVector,
    fg: Color,
    darkMode: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (darkMode) Color(0x24FFFFFF) else Color(0x0F000000))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = fg, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(label, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Label and value pairs as a two-column grid of cards; an odd last pair gets a card of its own
 * width beside an empty cell.
 */
@Composable
private fun ProfileMetaGrid(
    items: List<Pair<String, String>>,
    primary: Color,
    glass: Color,
    line: Color,
    modifier: Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { (label, value) ->
                    Column(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(16.dp))
                            .background(glass)
                            .border(1.dp, line, RoundedCornerShape(16.dp))
                            .padding(12.dp),
                    ) {
                        Text(label, color = primary.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        Text(value, color = primary, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 3.dp))
                    }
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * One tappable link card: its label over the address as written.
 */
@Composable
private fun ProfileLinkRow(
    label: String,
    url: String,
    primary: Color,
    glass: Color,
    line: Color,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(glass)
            .border(1.dp, line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(label, color = primary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Text(url, color = primary.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The music levels as vertical bars rising from the bottom of the band, one per level.
 */
@Composable
private fun SpectrumBars(modifier: Modifier, bars: MutableState<List<Float>>) {
    Canvas(modifier) {
        val levels = bars.value
        if (levels.isEmpty()) return@Canvas
        val step = size.width / levels.size
        levels.forEachIndexed { index, level ->
            val height = size.height * level.coerceIn(0f, 1f)
            drawRect(
                color = Color.White.copy(alpha = 0.55f),
                topLeft = Offset(index * step + step * 0.2f, size.height - height),
                size = Size(step * 0.6f, height),
            )
        }
    }
}
