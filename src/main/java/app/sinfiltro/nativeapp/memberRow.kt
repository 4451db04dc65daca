/*
 * One member in the group profile's member list: name and @user; a tap opens their profile.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.NativeGroupMemberDto

@Composable
internal fun memberRow(member: NativeGroupMemberDto, onOpenProfile: (Int) -> Unit, darkMode: Boolean, sub: Color, fg: Color) {
    Column(Modifier.fillMaxWidth().clickable { onOpenProfile(member.id) }.padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(cleanNativeDisplayName(member.nombre), color = fg, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
        Text("@${member.usuario}", color = sub, fontSize = 12.sp)
    }
}
