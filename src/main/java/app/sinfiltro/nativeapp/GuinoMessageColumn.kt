/*
 * Renders the message step for sending a guiño to a post: a hint, a text field capped at 240
 * characters, and a row with Cancel and send buttons. The typed message and the chosen target post
 * live in MutableState objects owned by the caller, so edits here are visible wherever those
 * states are read. Writing null to guinoTarget is how this code backs out. Sending launches
 * sendGuino on the caller's coroutine scope, passing it the same states, the context and the
 * onRefresh callback.
 */
package app.sinfiltro.nativeapp

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Rocket
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.sinfiltro.nativeapp.data.PostDto

import kotlinx.coroutines.CoroutineScope

/**
 * Declared as an extension on ColumnScope, so it can only be called inside a Column, which stacks
 * the hint, field and button row vertically.
 */
@Composable
internal fun ColumnScope.GuinoMessageColumn(
    target: PostDto,
    guinoMessage: MutableState<String>,
    guinoTarget: MutableState<PostDto?>,
    context: Context,
    scope: CoroutineScope,
    darkMode: Boolean,
    onRefresh: () -> Unit
) {
    Text(
        "Deja un mensaje para acompañar tu guiño.",
        color = if (darkMode) Color(0xFFBDBDBD) else Color(0xFF666666),
        fontSize = 13.sp
    )
    // The field stays between 90 and 160 dp tall. The same pink accent is used for the cursor, the
    // focused indicator and the send button.
    TextField(
        value = guinoMessage.value,
        // Input longer than 240 characters is ignored rather than truncated
        onValueChange = { if (it.length <= 240) guinoMessage.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 90.dp, max = 160.dp),
        placeholder = guinoPlaceholder(darkMode),
        supportingText = guinoSupportingText(darkMode, guinoMessage),
        colors = TextFieldDefaults.colors(
            focusedTextColor = if (darkMode) Color(0xFFF5F5F5) else Color(0xFF202020),
            unfocusedTextColor = if (darkMode) Color(0xFFF5F5F5) else Color(0xFF202020),
            focusedContainerColor = if (darkMode) Color(0xFF2B2B2B) else Color(0xFFF5F5F5),
            unfocusedContainerColor = if (darkMode) Color(0xFF2B2B2B) else Color(0xFFF5F5F5),
            cursorColor = Color(0xFFE94F87),
            focusedIndicatorColor = Color(0xFFE94F87),
            unfocusedIndicatorColor = if (darkMode) Color(0xFF555555) else Color(0xFFDDDDDD)
        )
    )
    // Both buttons have weight 1f, so they split the row width equally after the 10 dp gap.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Cancel only clears guinoTarget. The typed text stays in guinoMessage.
        GlassFeedSecondaryButton(
            text = "Cancelar",
            onClick = { guinoTarget.value = null },
            modifier = Modifier.weight(1f)
        )
        // Each tap launches a separate coroutine through launchSafely. The shared states are
        // passed along so sendGuino can read the message and the target.
        Button(
            onClick = { scope.launchSafely { sendGuino(target, context, onRefresh, guinoMessage, guinoTarget) } },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFE94F87),
                contentColor = Color.White
            )
        ) {
            // The icon's contentDescription is null, so accessibility services rely on the Guiñar
            // label next to it.
            Icon(Icons.Default.Rocket, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Guiñar", maxLines = 2)
        }
    }
}
