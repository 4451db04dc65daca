/*
 * Renders one video quality choice as a white 13sp label: "auto" shows as "Auto", any other value
 * gets a "p" suffix (e.g. "720" shows as "720p"), and the label is bold only when it equals the
 * current choice.
 */
package app.sinfiltro.nativeapp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class FeedVideoQualityOptionText(
    private val option: String,
    private val current: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = if (option == "auto") "Auto" else "${option}p",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = if (option == current) FontWeight.Bold else FontWeight.Normal
        )
    }
}
