/*
 * Supplies the list of selectable group game themes, an animated full-screen backdrop that draws a
 * retro arcade scene for a theme id, and a dialog for picking a theme. The backdrop normalizes the
 * id and runs one infinite linear clock that rises by 1 every 12-second cycle. Every scene
 * recomputes its positions from that single value on each frame, so each speed is a multiple of
 * the cycle. Scene geometry is mostly fractions of the canvas width and height, so layouts scale
 * with the container. The dialog wraps its content in a styled surface and routes back-press and
 * outside-tap dismissals through a guard tied to the saving flag.
 */
package app.sinfiltro.nativeapp

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.PI
import kotlin.math.abs

/**
 * Ordered theme choices. The id "normal" matches the backdrop's no-draw case, and every other id
 * here has a branch in the backdrop's when, so ids added or renamed here need a matching branch
 * there.
 */
val nativeGroupGameThemes: List<NativeGameThemeOption> = listOf(
    NativeGameThemeOption("normal", "Normal", "Sin filtro arcade", Color(0xFF6B7280)),
    NativeGameThemeOption("pacman", "Pac-Man", "Laberinto neón y fantasmas", Color(0xFFFACC15)),
    NativeGameThemeOption("spaceinvaders", "Space Invaders", "Naves pixeladas en descenso", Color(0xFF22C55E)),
    NativeGameThemeOption("pong", "Pong", "Paletas y bola clásica retro", Color(0xFF38BDF8)),
    NativeGameThemeOption("arkanoid", "Arkanoid", "Bloques de neón y rebote", Color(0xFFF97316)),
    NativeGameThemeOption("asteroids", "Asteroids", "Vectores espaciales", Color(0xFFA855F7)),
    NativeGameThemeOption("snake", "Snake", "Serpiente retro en cuadrícula", Color(0xFF10B981)),
    NativeGameThemeOption("tetris", "Tetris", "Piezas cayendo en cuadrícula", Color(0xFFEC4899)),
    NativeGameThemeOption("frogger", "Frogger", "Río y carriles nocturnos", Color(0xFF84CC16)),
    NativeGameThemeOption("platformer", "Plataformas", "Nubes, bloques y monedas", Color(0xFF60A5FA))
)

@Composable
fun NativeGroupArcadeBackdrop(
    themeId: String,
    modifier: Modifier = Modifier
) {
    // Trimming and lowercasing lets an id such as " Pacman " match the lowercase branch keys. An
    // unrecognized id falls through the when, which has no else, so its canvas stays empty.
    val clean = themeId.trim().lowercase()
    // Blank and "normal" themes draw no backdrop
    if (clean.isBlank() || clean == "normal") return
    val transition = rememberInfiniteTransition(label = "sf_arcade_bg")
    // tick rises linearly by 1 every 12000 ms (one cycle). Wrapping tick times k with % 1f moves an
    // object across the screen k times per cycle, so 1.4f gives one crossing about every 8.6 s. It
    // restarts at 0 after 60 cycles, the fewest in which every rate below (steps of 0.05 and 0.25,
    // 1.3, 1.4, and the frog's 1.4 wrapped at 0.75) ends a whole number of laps, so nothing jumps.
    val tick by transition.animateFloat(
        initialValue = 0f,
        targetValue = 60f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 720_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "sf_arcade_tick"
    )
    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Skips drawing until layout has given the canvas a real size, so the width-based
        // positions and modulo wraps never work on zero.
        if (w <= 0f || h <= 0f) return@Canvas
        when (clean) {
            "snake" -> {
                val cell = 24.dp.toPx()
                val segments = 10
                // The head wraps horizontally. Its y follows a sine that completes two full waves
                // per cycle, swinging a quarter of the height above and below the middle.
                val headX = ((tick * 1.4f) % 1f) * w
                val headY = h * 0.5f + kotlin.math.sin(tick * 4f * PI.toFloat()) * (h * 0.25f)
                for (i in 0 until segments) {
                    // Each segment trails the previous one by 0.9 of a cell, and adding w before %
                    // w wraps it to the right edge. With w=1000, headX=10, cell=60 and i=1:
                    // (10-54+1000)%1000 = 956.
                    val x = (headX - i * cell * 0.9f + w) % w
                    // Alpha fades by 0.06 per segment from 0.78, so segment 9 gets 0.24. The 0.2
                    // floor would only apply to longer snakes.
                    val alpha = (0.78f - i * 0.06f).coerceAtLeast(0.2f)
                    drawRect(
                        color = Color(0xFF10B981).copy(alpha = alpha),
                        topLeft = Offset(x, headY),
                        size = Size(cell * 0.8f, cell * 0.8f)
                    )
                }
                drawCircle(
                    color = Color(0xFFEF4444).copy(alpha = 0.8f),
                    radius = 7.dp.toPx(),
                    center = Offset(w * 0.74f, h * 0.34f)
                )
            }
            "pacman" -> {
                val wallColor = Color(0xFF2563EB).copy(alpha = 0.42f)
                val spacing = 64.dp.toPx()
                // Walls start one spacing down and repeat every 1.4 spacings. Each row has two
                // halves with a gap between 42% and 58% of the width.
                var wy = spacing
                while (wy < h) {
                    drawLine(wallColor, Offset(w * 0.08f, wy), Offset(w * 0.42f, wy), strokeWidth = 3f)
                    drawLine(wallColor, Offset(w * 0.58f, wy), Offset(w * 0.92f, wy), strokeWidth = 3f)
                    wy += spacing * 1.4f
                }
                val dotColor = Color(0xFFFDE68A).copy(alpha = 0.48f)
                for (i in 0 until 12) {
                    // Centers 12 dots in equal columns, so dot 0 sits at w/24 and dot 11 at
                    // 23w/24, on rows at 28% and 72% of the height.
                    val x = w * ((i + 0.5f) / 12f)
                    drawCircle(dotColor, radius = 3.dp.toPx(), center = Offset(x, h * 0.28f))
                    drawCircle(dotColor, radius = 3.dp.toPx(), center = Offset(x, h * 0.72f))
                }
                val pacX = ((tick * 1.3f) % 1f) * w
                val pacY = h * 0.28f
                // The mouth half-angle swings between 0 and 26 degrees. abs(sin) with 18π gives 18
                // open-close cycles per 12-second period. Starting the arc at mouth and sweeping
                // 360 - 2*mouth leaves a wedge centered on 0°, which points right.
                val mouth = 26f * abs(kotlin.math.sin(tick * 18f * PI.toFloat()))
                drawArc(
                    color = Color(0xFFFACC15).copy(alpha = 0.85f),
                    startAngle = mouth,
                    sweepAngle = 360f - 2f * mouth,
                    useCenter = true,
                    topLeft = Offset(pacX - 14.dp.toPx(), pacY - 14.dp.toPx()),
                    size = Size(28.dp.toPx(), 28.dp.toPx())
                )
                // The ghost is offset by 0.35 of the width and moves at 0.9 crossings per cycle,
                // so it runs along the lower dot row out of step with Pac-Man.
                val ghostX = ((tick * 0.9f + 0.35f) % 1f) * w
                drawCircle(
                    color = Color(0xFFEF4444).copy(alpha = 0.72f),
                    radius = 11.dp.toPx(),
                    center = Offset(ghostX, h * 0.72f)
                )
            }
            "spaceinvaders" -> {
                val stars = Color.White.copy(alpha = 0.25f)
                for (i in 0 until 25) {
                    // Multiplying the index by constants modulo 97 and 89 scatters the stars
                    // without randomness, so they keep the same places on every frame. For i=2:
                    // 146%97 = 49, so x = 0.505w. Adding tick to the y fraction makes every star
                    // fall one screen height per cycle and wrap to the top.
                    val sx = ((i * 73) % 97) / 97f * w
                    val sy = ((((i * 41) % 89) / 89f + tick) % 1f) * h
                    drawCircle(stars, radius = 1.5f.dp.toPx(), center = Offset(sx, sy))
                }
                val invaderColor = Color(0xFF22C55E).copy(alpha = 0.52f)
                // The whole formation sways up to 24dp left and right, once per cycle.
                val drift = kotlin.math.sin(tick * 2f * PI.toFloat()) * 24.dp.toPx()
                for (row in 0 until 4) {
                    for (col in 0 until 6) {
                        // Six columns step 14% of the width apart, starting at 14%, so they span
                        // 14% to 84% before drift. Rows step 42dp down from 14% of the height.
                        val x = w * 0.14f + col * (w * 0.14f) + drift
                        val y = h * 0.14f + row * 42.dp.toPx()
                        drawRect(
                            color = invaderColor,
                            topLeft = Offset(x, y),
                            size = Size(18.dp.toPx(), 12.dp.toPx())
                        )
                    }
                }
                // The shot climbs from the bottom edge to the top four times per cycle, once every
                // 3 s.
                val laserY = h * (1f - (tick * 4f) % 1f)
                drawRect(
                    color = Color(0xFF38BDF8).copy(alpha = 0.75f),
                    topLeft = Offset(w * 0.5f, laserY),
                    size = Size(3.dp.toPx(), 16.dp.toPx())
                )
            }
            "pong" -> {
                val net = 12.dp.toPx()
                var ny = 0f
                while (ny < h) {
                    drawRect(
                        color = Color.White.copy(alpha = 0.22f),
                        topLeft = Offset(w / 2f - 1.dp.toPx(), ny),
                        size = Size(2.dp.toPx(), net)
                    )
                    // Advancing by twice the dash length leaves gaps equal to the dashes.
                    ny += net * 2f
                }
                val paddleW = 8.dp.toPx()
                val paddleH = 54.dp.toPx()
                // abs(sin) and abs(cos) keep each paddle's top between 25% and 75% of the height.
                // Their different frequencies (4π and 3π) keep the paddles from moving in
                // lockstep.
                val leftY = h * (0.25f + 0.5f * abs(kotlin.math.sin(tick * 4f * PI.toFloat())))
                val rightY = h * (0.25f + 0.5f * abs(kotlin.math.cos(tick * 3f * PI.toFloat())))
                drawRect(Color(0xFF38BDF8).copy(alpha = 0.75f), Offset(16.dp.toPx(), leftY), Size(paddleW, paddleH))
                // Placing the 8dp paddle at w minus 24dp leaves a 16dp margin, which mirrors the
                // left paddle.
                drawRect(Color(0xFF38BDF8).copy(alpha = 0.75f), Offset(w - 24.dp.toPx(), rightY), Size(paddleW, paddleH))
                // abs of sine and cosine folds the motion into a bounce between 15% and 85% of the
                // width and 18% and 82% of the height. The two frequencies differ, so the path is
                // not a straight line.
                val ballX = w * (0.15f + 0.7f * abs(kotlin.math.sin(tick * 6f * PI.toFloat())))
                val ballY = h * (0.18f + 0.64f * abs(kotlin.math.cos(tick * 5f * PI.toFloat())))
                drawCircle(Color.White.copy(alpha = 0.85f), radius = 6.dp.toPx(), center = Offset(ballX, ballY))
            }
            "arkanoid" -> {
                val rows = 5
                val cols = 6
                val colors = listOf(
                    Color(0xFFEF4444),
                    Color(0xFFF97316),
                    Color(0xFFFACC15),
                    Color(0xFF22C55E),
                    Color(0xFF38BDF8)
                )
                // Six equal columns share the width left after 16dp margins on both sides. Each
                // brick is inset 2dp per side, so neighbours show a 4dp gap.
                val brickW = (w - 32.dp.toPx()) / cols
                val brickH = 14.dp.toPx()
                for (r in 0 until rows) {
                    for (c in 0 until cols) {
                        // Skips bricks whose r+c leaves remainder 3 when divided by 4, such as
                        // (0,3), (1,2), (2,1), (3,0) and (3,4), which cuts diagonal gaps into the
                        // wall.
                        if ((r + c) % 4 == 3) continue
                        val bx = 16.dp.toPx() + c * brickW + 2.dp.toPx()
                        val by = 24.dp.toPx() + r * 20.dp.toPx()
                        drawRect(
                            color = colors[r].copy(alpha = 0.42f),
                            topLeft = Offset(bx, by),
                            size = Size(brickW - 4.dp.toPx(), brickH)
                        )
                    }
                }
                val paddleX = w * (0.15f + 0.6f * abs(kotlin.math.sin(tick * 3f * PI.toFloat())))
                drawRect(
                    color = Color.White.copy(alpha = 0.72f),
                    topLeft = Offset(paddleX, h - 56.dp.toPx()),
                    size = Size(w * 0.22f, 8.dp.toPx())
                )
                // Ties the ball's x to the paddle's left edge plus 10% of the width. The paddle is
                // 22% wide, so the ball stays just left of the paddle's center and follows it.
                val ballX = paddleX + w * 0.1f
                val ballY = h * (0.28f + 0.56f * abs(kotlin.math.sin(tick * 6f * PI.toFloat())))
                drawCircle(Color(0xFFFACC15).copy(alpha = 0.85f), radius = 5.dp.toPx(), center = Offset(ballX, ballY))
            }
            "asteroids" -> {
                val rockColor = Color(0xFFA855F7).copy(alpha = 0.52f)
                for (i in 0 until 7) {
                    // Rock i starts at 0.17·i of the width and moves at 0.2 + 0.05·i widths per
                    // cycle, so rock 6 moves at 0.5. All rocks drift down at 0.15 heights per
                    // cycle.
                    val baseX = ((0.17f * i + tick * (0.2f + i * 0.05f)) % 1f) * w
                    val baseY = ((0.29f * i + tick * 0.15f) % 1f) * h
                    // Radii cycle through 18, 28 and 38dp by index.
                    val radius = (18 + (i % 3) * 10).dp.toPx()
                    // A fixed five-point irregular outline around the base point, drawn as a 2dp
                    // stroke without rotation.
                    val path = Path().apply {
                        moveTo(baseX, baseY - radius)
                        lineTo(baseX + radius * 0.85f, baseY - radius * 0.2f)
                        lineTo(baseX + radius * 0.6f, baseY + radius * 0.85f)
                        lineTo(baseX - radius * 0.7f, baseY + radius * 0.6f)
                        lineTo(baseX - radius * 0.9f, baseY - radius * 0.35f)
                        close()
                    }
                    drawPath(path = path, color = rockColor, style = Stroke(width = 2.dp.toPx()))
                }
            }
            "frogger" -> {
                // Stacks the scene from the top: river from 15% to 45% of the height, a grass
                // strip from 45% to 53%, then car lanes at 62%, 72% and 82%.
                val riverTop = h * 0.15f
                drawRect(
                    color = Color(0xFF1E3A8A).copy(alpha = 0.4f),
                    topLeft = Offset(0f, riverTop),
                    size = Size(w, h * 0.3f)
                )
                val grass = Color(0xFF166534).copy(alpha = 0.35f)
                drawRect(grass, topLeft = Offset(0f, h * 0.45f), size = Size(w, h * 0.08f))
                for (lane in 0 until 3) {
                    val laneY = h * (0.62f + lane * 0.1f)
                    // Lower lanes move faster (1.2, 1.5 and 1.8 crossings per cycle), and each
                    // lane starts a quarter width further along.
                    val laneX = ((tick * (1.2f + lane * 0.3f) + 0.25f * lane) % 1f) * w
                    drawRect(
                        color = Color(0xFFF97316).copy(alpha = 0.46f),
                        topLeft = Offset(laneX, laneY),
                        size = Size(48.dp.toPx(), 18.dp.toPx())
                    )
                }
                // The frog rises from 85% of the height to 10% as (tick*1.4)%0.75 grows to 0.75,
                // then drops back. Each climb takes 12·0.75/1.4 ≈ 6.4 s.
                val frogY = h * (0.85f - (tick * 1.4f) % 0.75f)
                drawCircle(
                    color = Color(0xFF84CC16).copy(alpha = 0.78f),
                    radius = 9.dp.toPx(),
                    center = Offset(w * 0.5f, frogY)
                )
            }
            "platformer" -> {
                val platformColor = Color(0xFFB45309).copy(alpha = 0.45f)
                for (i in 0 until 4) {
                    val px = w * (0.12f + i * 0.22f)
                    // Platforms sit at 12%, 34%, 56% and 78% of the width. Odd-indexed ones are
                    // raised by 18% of the height, giving heights of 72%, 54%, 72% and 54%.
                    val py = h * (0.72f - (i % 2) * 0.18f)
                    drawRect(
                        color = platformColor,
                        topLeft = Offset(px, py),
                        size = Size(72.dp.toPx(), 12.dp.toPx())
                    )
                    // The coin is centered over the 72dp platform at its 36dp midpoint and floats
                    // 18dp above its top.
                    drawCircle(
                        color = Color(0xFFFACC15).copy(alpha = 0.75f),
                        radius = 6.dp.toPx(),
                        center = Offset(px + 36.dp.toPx(), py - 18.dp.toPx())
                    )
                }
                // The hero hops six times per cycle, rising up to 48dp above the 55% line.
                val jumpPhase = abs(kotlin.math.sin(tick * 6f * PI.toFloat()))
                val heroY = h * 0.55f - jumpPhase * 48.dp.toPx()
                drawRect(
                    color = Color(0xFF60A5FA).copy(alpha = 0.8f),
                    topLeft = Offset(w * 0.35f, heroY),
                    size = Size(18.dp.toPx(), 24.dp.toPx())
                )
            }
            "tetris" -> {
                val block = 20.dp.toPx()
                val palette = listOf(
                    Color(0xFF06B6D4),
                    Color(0xFFEC4899),
                    Color(0xFFFACC15),
                    Color(0xFFA855F7)
                )
                for (i in 0 until 6) {
                    val col = 0.15f * i + 0.12f
                    val x0 = w * col
                    // Each piece falls at its own rate of 1 + 0.25·i screens per cycle, with a
                    // phase offset of 0.18·i, and wraps from the bottom back to the top.
                    val y0 = h * ((tick * (1f + i * 0.25f) + i * 0.18f) % 1f)
                    // The palette repeats every four pieces, so pieces 4 and 5 reuse the first two
                    // colors.
                    val c = palette[i % palette.size].copy(alpha = 0.45f)
                    // The three squares form an L: an anchor square, one to its right and one
                    // below it.
                    drawRect(c, Offset(x0, y0), Size(block, block))
                    drawRect(c, Offset(x0 + block, y0), Size(block, block))
                    drawRect(c, Offset(x0, y0 + block), Size(block, block))
                }
            }
        }
    }
}

@Composable
fun NativeGroupThemePickerDialog(
    currentTheme: String,
    darkMode: Boolean = false,
    canChangeOnServer: Boolean,
    saving: Boolean,
    onSelectTheme: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Dismissal is ignored while a save is in progress
    val safeDismiss = remember(saving, onDismiss) {
        {
            if (!saving) onDismiss()
        }
    }
    // Turning off the platform default width lets the surface take 92% of the window width.
    Dialog(
        onDismissRequest = safeDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f),
            shape = RoundedCornerShape(22.dp),
            color = if (darkMode) Color(0xFF222222) else Color.White,
            contentColor = if (darkMode) Color(0xFFD6D0C5) else Color(0xFF171717),
            shadowElevation = 8.dp
        ) {
            // The content receives onDismiss directly. Only the dialog's own dismiss requests,
            // from back press or an outside tap, pass through the saving guard.
            NativeGroupThemePickerContent(
                canChangeOnServer = canChangeOnServer,
                darkMode = darkMode,
                currentTheme = currentTheme,
                saving = saving,
                onSelectTheme = onSelectTheme,
                onDismiss = onDismiss
            )
        }
    }
}
