/*
 * Draws a profile's statistics strip, which is a full-width rule above a row of count-and-label
 * stats taken from a UserDto. The post count always appears. The follower and following counts
 * each need their own privacy flag. Every stat gets an equal weight, so the visible ones share the
 * row width evenly.
 */
package app.sinfiltro.nativeapp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sinfiltro.nativeapp.data.UserDto

/**
 * Declared on LazyItemScope, so it can only be called from within a lazy list's item content.
 */
@Composable
internal fun LazyItemScope.ProfileStatsItem(
    lineColor: Color,
    user: UserDto,
    profileTextColor: Color,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 25.dp, bottom = 24.dp)
    ) {
        // This 1dp-high box filled with lineColor is the divider drawn above the stats.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(lineColor)
        )
        // Weighted children take all the width left after the fixed 1dp separators. With all three
        // stats shown, each gets (rowWidth - 2dp) / 3. With both flags false, the post count fills
        // the whole row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 21.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProfileStat(
                user.posts_count.toString(),
                "Publicaciones",
                profileTextColor,
                profileTextColor,
                Modifier.weight(1.0f)
            )
            // Follower and following counts are shown only when the user's privacy settings allow it
            if (user.privacy.mostrar_seguidores) {
                // Each separator is placed before its stat, and posts always comes first, so a
                // line only ever sits between two stats.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(38.dp)
                        .background(lineColor)
                )
                ProfileStat(
                    user.followers_count.toString(),
                    "Seguidores",
                    profileTextColor,
                    profileTextColor,
                    Modifier.weight(1.0f)
                )
            }
            // This check is independent of mostrar_seguidores, so following can show while
            // followers is hidden, leaving a single separator.
            if (user.privacy
                    .mostrar_siguiendo
            ) {
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(38.dp)
                        .background(lineColor)
                )
                ProfileStat(
                    user.following_count.toString(),
                    "Siguiendo",
                    profileTextColor,
                    profileTextColor,
                    Modifier.weight(1.0f)
                )
            }
        }
    }
}

/** One stat: the count in bold over its label, centred in the width it is given. */
@Composable
private fun ProfileStat(value: String, label: String, valueColor: Color, labelColor: Color, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = valueColor, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = labelColor.copy(alpha = 0.75f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
