/*
 * Draws a profile header avatar: a bordered circular avatar or ghost icon, an optional gradient
 * story ring, an animated radial spectrum, and accessory and audio controls placed inside the
 * surrounding BoxWithConstraints. The state runs in a loop. The music ProfileAudioControl writes
 * its playing flag and spectrum into MutableStates, and the next recomposition feeds those into
 * ProfileAudioSpectrum. Tapping the avatar copies profileStoryItems into activeProfileViewerItems
 * and then raises showProfileStoryViewer. A non-empty story list both draws the ring and pushes
 * the spectrum bars slightly outward.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.UserDto
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Draws 28 bars radiating from the canvas centre. Each bar's length mixes a travelling sine wave
 * with one spectrum sample, and its opacity follows the sample alone.
 */
@Composable
private fun ProfileAudioSpectrum(
    visible: Boolean,
    spectrum: List<Float>,
    hasStory: Boolean,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    // The early return also skips creating the infinite transition, so no animation runs while
    // music is stopped.
    if (!visible) return
    val barCount = 28
    val transition = rememberInfiniteTransition(label = "profile_audio_spectrum")
    // The phase sweeps one full sine period every 760 ms with linear easing, so restarting at 0
    // joins seamlessly with 2π.
    val phase = transition.animateFloat(
        initialValue = 0f,
        targetValue = Math.PI.toFloat() * 2f,
        animationSpec = infiniteRepeatable(animation = tween(760, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "profile_audio_spectrum_phase"
    )
    Canvas(modifier = modifier) {
        // Both radii scale with the smaller canvas side. With a story ring present, the inner
        // radius grows from 26.5% to 28.5% of it and the bar length from 9.4% to 9.8%.
        val innerRadius = if (hasStory) size.minDimension * 0.285f else size.minDimension * 0.265f
        val barLength = if (hasStory) size.minDimension * 0.098f else size.minDimension * 0.094f
        // Strokes are never thinner than 4.5 px, so small canvases still show visible bars.
        val stroke = max(4.5f, size.minDimension * 0.028f)
        val cap = StrokeCap.Round
        for (index in 0 until barCount) {
            // The angle starts at -π/2, which is straight up in screen coordinates, and steps
            // clockwise by 2π/28 (about 12.9°) per bar.
            val angle = (-PI / 2.0) + (Math.PI * 2.0 * index.toDouble() / barCount.toDouble())
            // Neighbouring bars are offset by 0.88 rad, so the wave appears to travel around the
            // ring. The result stays between 0.30 and 1.0.
            val wave = 0.30f + 0.70f * ((sin(phase.value + index * 0.88f).toDouble() + 1.0).toFloat() / 2f)
            // Bars read every second sample, indices 0 to 54. A missing index, for example from a
            // short or empty list, falls back to 0.22, and every value is clamped to 0..1.
            val energy = spectrum.getOrElse((index * 2) % 64) { 0.22f }.coerceIn(0f, 1f)
            // The floor of 0.18 lifts silent input above the raw 0.16. For example, energy 0 gives
            // 0.16, which becomes 0.18, and energy 1 gives 1.08, which is capped to 1.
            val visualEnergy = (0.16f + energy * 0.92f).coerceIn(0.18f, 1f)
            // The length factor runs from about 0.57 (wave 0.30, energy 0.18: 0.42 + 0.58 × 0.258)
            // to 1.0 of barLength.
            val length = barLength * (0.42f + 0.58f * (wave * 0.65f + visualEnergy * 0.35f))
            val cosA = cos(angle).toFloat()
            val sinA = sin(angle).toFloat()
            val start = Offset(center.x + cosA * innerRadius, center.y + sinA * innerRadius)
            val end = Offset(center.x + cosA * (innerRadius + length), center.y + sinA * (innerRadius + length))
            // Alpha follows energy only: 0.46 + 0.18 × 0.54 ≈ 0.56 at the floor and 1.0 at full
            // energy.
            drawLine(
                color = accentColor.copy(alpha = 0.46f + visualEnergy * 0.54f),
                start = start,
                end = end,
                strokeWidth = stroke,
                cap = cap
            )
        }
    }
}

@Composable
internal fun BoxWithConstraintsScope.ProfileNativeBoxContent(
    user: UserDto,
    profileAccent: Color,
    profileStoryScope: CoroutineScope,
    profileStoryItems: MutableState<List<NativeStoryItem>>,
    activeProfileViewerItems: MutableState<List<NativeStoryItem>>,
    showProfileStoryViewer: MutableState<Boolean>,
    context: Context,
    ghostMode: Boolean,
    darkMode: Boolean,
    profileMusicPlaying: MutableState<Boolean>,
    profileMusicSpectrum: MutableState<List<Float>>,
    displayName: String,
    requestSpectrumPermission: () -> Unit,
    spectrumPermissionGranted: MutableState<Boolean>
) {
    // Horizontal offset of the voice bubble, clamped to 0..116 dp
    val offsetDp = Math.max(0f, maxWidth.value / 2f - 58f)
    // For example, maxWidth 200 gives 100 − 58 = 42 dp, maxWidth 360 gives 122, which is capped to
    // 116, and maxWidth 80 gives −18, which is raised to 0.
    val clampedDp = Math.min(116f, offsetDp)
    val voiceBubbleCenterX = clampedDp.dp
    Box(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .offset(y = (-58).dp)
            .requiredSize(116.dp),
        contentAlignment = Alignment.Center
    ) {
        // This uses the same non-blank archivo test as the music control below, so the spectrum
        // only appears when a control exists to fill profileMusicSpectrum.
        if (user.profile_music?.archivo.isNullOrBlank().not()) {
            val hasStory = profileStoryItems.value.isNotEmpty()
            val primaryColor = Color.White
            // requiredSize lets the spectrum overflow the 116 dp box, so its bars reach past the
            // avatar drawn over it.
            ProfileAudioSpectrum(visible = profileMusicPlaying.value, spectrum = profileMusicSpectrum.value, hasStory = hasStory, accentColor = primaryColor, modifier = Modifier.requiredSize(172.dp))
        }
        val clickableModifier = Modifier
            .requiredSize(116.dp)
            .clickable(
                onClick = {
                    // Opens the profile stories in the viewer
                    profileStoryScope.launchSafely {
                        // The list is read when the tap runs, not when the avatar composed. An
                        // empty list leaves the viewer closed.
                        val items = profileStoryItems.value
                        if (items.isNotEmpty()) {
                            // The items are assigned before the flag is raised, so the viewer
                            // already has its list when it opens.
                            activeProfileViewerItems.value = items
                            showProfileStoryViewer.value = true
                        }
                    }
                }
            )
        // Modifier order builds the layers. The shadow sits outside the clip, the accent
        // background shows as a 5 dp outer ring, and the mode-dependent background shows as a 2 dp
        // inner ring, leaving 102 dp inside.
        val shapedModifier = clickableModifier
            .shadow(6.dp, CircleShape, clip = false)
            .clip(CircleShape)
            .background(profileAccent)
            .padding(5.dp)
            .fillMaxSize()
            .clip(CircleShape)
            .background(
                if (ghostMode) {
                    // Ghost mode uses this colour for both the inner ring and the avatar backdrop
                    // below, whatever darkMode says.
                    Color(
                        0xFF9A9A9A
                    )
                } else {
                    if (darkMode) {
                        Color(
                            0xFF222222
                        )
                    } else {
                        Color.White
                    }
                }
            )
            .padding(2.dp)
            .clip(CircleShape)
        Box(
            modifier = shapedModifier,
            contentAlignment = Alignment.Center
        ) {
            // requiredSize(104) ignores the 102 dp left after padding. The box overflows by 1 dp
            // on each side, and the circular clip above trims it.
            val innerModifier = Modifier
                .requiredSize(104.dp)
                .aspectRatio(1f)
                .clip(CircleShape)
                .background(
                    if (ghostMode) {
                        Color(
                            0xFF9A9A9A
                        )
                    } else {
                        if (darkMode) {
                            Color(
                                0xFF222222
                            )
                        } else {
                            Color(
                                0xFFE5E5E5
                            )
                        }
                    }
                )
            Box(
                modifier = innerModifier,
                contentAlignment = Alignment.Center
            ) {
                // In ghost mode the user's avatar is never drawn, and the icon replaces it.
                if (ghostMode) {
                    GhostModeIcon(
                        Modifier.size(66.dp),
                        Color.Black
                    )
                } else {
                    Avatar(
                        user.avatar_url,
                        displayName,
                        104,
                        user.id,
                        false,
                        darkMode
                    )
                }
            }
        }
        // The ring has the same 116 dp size as the avatar box, so it lies over the outer accent
        // ring.
        if (profileStoryItems.value.isNotEmpty()) {
            Canvas(
                modifier = Modifier.requiredSize(116.dp)
            ) {
                val sw = 3.dp.toPx()
                // Subtracting the stroke width keeps the centred stroke inside the canvas. For
                // example, 116 dp minus 3 dp, halved, gives 56.5 dp, and the outer edge reaches
                // exactly 58 dp.
                val radius = (size.minDimension - sw) / 2f
                val brush = if (ghostMode) {
                    Brush.sweepGradient(
                        listOf(
                            Color.Black,
                            Color(
                                0xFF555555
                            ),
                            Color.Black
                        )
                    )
                } else {
                    // The first colour is repeated at the end, so the gradient has no visible seam
                    // where the sweep starts and ends.
                    Brush.sweepGradient(
                        listOf(
                            Color(
                                0xFFFFB000
                            ),
                            Color(
                                0xFFFF3978
                            ),
                            Color(
                                0xFF9B5CFF
                            ),
                            Color(
                                0xFF00C7FF
                            ),
                            Color(
                                0xFFFFB000
                            )
                        )
                    )
                }
                drawCircle(
                    brush = brush,
                    radius = radius,
                    style = Stroke(sw)
                )
            }
        }
    }
    // The accessory value "orejas_conejo" is lifted 33 dp higher than any other accessory value.
    ProfileAvatarAccessory(
        accessory = user.accesorio_perfil,
        accent = profileAccent,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .offset(y = if (user.accesorio_perfil == "orejas_conejo") (-136f).dp else (-103f).dp)
    )
    (user.profile_music?.takeIf { it.archivo.isNotBlank() }?.let {
        // The playing and spectrum callbacks write the shared states that decide whether
        // ProfileAudioSpectrum is shown and what it draws. The spectrum is only produced when
        // spectrumEnabled is true, and onRequestSpectrum lets the control ask for the permission.
        ProfileAudioControl(
            audio = it,
            userId = user.id,
            isVoice = false,
            onPlayingChange = { isPlaying -> profileMusicPlaying.value = isPlaying },
            onSpectrum = { spectrum -> profileMusicSpectrum.value = spectrum },
            spectrumEnabled = spectrumPermissionGranted.value,
            onRequestSpectrum = requestSpectrumPermission,
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = 34.dp, y = (-3).dp)
        )
    })
    (user.profile_voice?.takeIf { it.archivo.isNotBlank() }?.let {
        // The voice control's playing callback is empty, so voice playback never drives the
        // spectrum. Its x offset is the clamped voiceBubbleCenterX, placed 71 dp above centre.
        ProfileAudioControl(
            audio = it,
            userId = user.id,
            isVoice = true,
            onPlayingChange = { },
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = voiceBubbleCenterX, y = (-71).dp)
        )
    })
}

/**
 * A round avatar of sizeDp: a protected (.sin) picture through SinfGenericMedia, any other picture
 * through the authenticated image loader, and without one the name's initial (a group icon for a
 * group) on a tint that follows the theme.
 */
@Composable
internal fun Avatar(url: String?, name: String, sizeDp: Int, userId: Int, isGroup: Boolean, dark: Boolean) {
    val modifier = Modifier.size(sizeDp.dp).clip(CircleShape)
    val path = url.orEmpty()
    when {
        path.isBlank() -> Box(modifier.background(if (dark) Color(0xFF30343A) else Color(0xFFDEDEDE)), contentAlignment = Alignment.Center) {
            if (isGroup) {
                Icon(Icons.Filled.Groups, contentDescription = null, tint = if (dark) Color.White else Color.Black)
            } else {
                Text(
                    cleanNativeDisplayName(name).firstOrNull()?.uppercaseChar()?.toString() ?: "?",
                    color = if (dark) Color.White else Color.Black,
                    fontSize = (sizeDp * 0.4f).sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        path.substringBefore('?').endsWith(".sin", true) ->
            SinfGenericMedia(path, "avatar", modifier, showControls = true, maximized = true, contentDescription = "Foto de perfil")
        else -> AsyncImage(
            model = absoluteUrl(path),
            contentDescription = "Foto de perfil",
            imageLoader = rememberAuthenticatedImageLoader(),
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/** Stands in for the avatar while ghost mode hides it. */
@Composable
internal fun GhostModeIcon(modifier: Modifier, color: Color) {
    Icon(Icons.Filled.VisibilityOff, contentDescription = "Modo fantasma activo", tint = color, modifier = modifier)
}

/**
 * The accessory worn over the avatar, by its stored value; "ninguno", a blank value or one with no
 * picture shows nothing. Each accessory has its own placeholder picture.
 */
@Composable
internal fun ProfileAvatarAccessory(accessory: String, accent: Color, modifier: Modifier) {
    val picture = when (accessory) {
        "gala" -> R.drawable.profile_accessory_gala
        "cartska" -> R.drawable.profile_accessory_cartska
        "orejas_conejo" -> R.drawable.profile_accessory_orejas_conejo
        else -> return
    }
    Image(
        painterResource(picture),
        contentDescription = "Accesorio $accessory",
        modifier = modifier.size(96.dp, if (accessory == "orejas_conejo") 83.dp else 50.dp),
    )
}
