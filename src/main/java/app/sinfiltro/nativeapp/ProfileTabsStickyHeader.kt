/*
 * Draws the posts and saved tabs as an equal-width row whose selection lives in a MutableIntState
 * owned by the caller. Tapping a tab writes its index, 0 or 1, into that state. Each tab shows as
 * selected when the state equals its index, so both the highlight and the caller's content follow
 * that one value.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ProfileTabsStickyHeader(
    profileHeaderHeight: Dp,
    profileTabsPinned: State<Boolean>,
    profileTextColor: Color,
    mutedColor: Color,
    selectedTab: MutableIntState,
) {
    // offset only moves where the row is drawn, not its measured 60dp slot, so the header takes
    // the same list space whether or not it is pinned.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            // While pinned, the tabs are pushed down below the profile header
            .offset(
                y = if (profileTabsPinned.value)
                    profileHeaderHeight
                else
                    0.dp
            )
            .height(60.dp)
            .background(Color.Transparent)
            .border(0.dp, Color.Transparent),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        ProfileWebTab(
            "Publicaciones",
            selectedTab.intValue == 0,
            profileTextColor,
            mutedColor,
            Modifier.weight(1.0f),
            { selectedTab.intValue = 0 }
        )
        // Any state value other than 0 or 1 leaves both tabs unselected.
        ProfileWebTab(
            "Guardados",
            selectedTab.intValue == 1,
            profileTextColor,
            mutedColor,
            Modifier.weight(1.0f),
            { selectedTab.intValue = 1 }
        )
    }
}

/**
 * One tab: its label, bold in the text colour with an underline while selected, muted otherwise.
 */
@Composable
private fun ProfileWebTab(label: String, selected: Boolean, text: Color, muted: Color, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.fillMaxHeight().clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(label, color = if (selected) text else muted, fontSize = 14.sp, fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.SemiBold)
        Box(Modifier.padding(top = 8.dp).width(56.dp).height(2.dp).background(if (selected) text else Color.Transparent))
    }
}
