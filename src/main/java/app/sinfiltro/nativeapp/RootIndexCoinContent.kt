/*
 * Renders the coin-sending panel for a chosen post. It shows a heading naming the post's author,
 * then either a refusal when the post belongs to the current user or a stepper for the amount. The
 * amount and the sending flag are state objects passed in by the caller, so edits here trigger
 * recomposition and are visible outside this class.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.PostDto
import app.sinfiltro.nativeapp.data.UserDto
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal class RootIndexCoinContent(
    private val selectedCoinPost: PostDto,
    private val user: UserDto,
    private val coinAmount: MutableIntState,
    private val sendingCoins: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // If `usuario` is blank (empty or only whitespace), the heading falls back to
            // `nombre`.
            Text("Enviar monedas a @${selectedCoinPost.usuario.ifBlank { selectedCoinPost.nombre }}")
            // When the post's `user_id` equals the current user's `id`, no controls are rendered,
            // so the amount cannot be changed.
            if (selectedCoinPost.user_id == user.id) {
                Text("No puedes enviarte monedas a tu propia publicación.", color = Color(0xFFCC3344))
            } else {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    // Decrement is clamped at 1, so pressing "-" at 1 leaves it at 1. Both buttons
                    // are disabled while `sendingCoins` is true.
                    TextButton(
                        onClick = { coinAmount.intValue = (coinAmount.intValue - 1).coerceAtLeast(1) },
                        enabled = !sendingCoins.value,
                    ) { Text("-") }
                    Text("${coinAmount.intValue}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // Increment is clamped at 1000, so pressing "+" at 1000 leaves it at 1000.
                    TextButton(
                        onClick = { coinAmount.intValue = (coinAmount.intValue + 1).coerceAtMost(1000) },
                        enabled = !sendingCoins.value,
                    ) { Text("+") }
                }
                // This hint states the same 1 and 1000 limits the two clamps enforce.
                Text("Puedes enviar entre 1 y 1.000 monedas.", color = Muted, fontSize = 12.sp)
            }
        }
    }
}
