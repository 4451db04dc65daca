/*
 * Draws the posts and saved tabs as an equal-width row whose selection lives in a MutableIntState
 * owned by the caller. Tapping a tab writes its index, 0 or 1, into that state. Each tab shows as
 * selected when the state equals its index, so both the highlight and the caller's content follow
 * that one value.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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
