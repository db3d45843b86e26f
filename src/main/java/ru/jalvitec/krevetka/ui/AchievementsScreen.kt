/*
 * Shows every entry of ACHIEVEMENTS as a full-screen scrolling list of cards, styled by whether
 * the entry's id is in the caller's unlocked set. A header shows how many are open and has a back
 * button that calls onBack. The list is lazy and keyed by id. Locked cards show a lock and
 * placeholder text, and only the title stays readable.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalvitec.krevetka.data.ACHIEVEMENTS

/**
 * The screen keeps no state of its own. It recomposes from unlocked, a set of achievement ids
 * tested per card, so the caller owns what counts as opened.
 */
@Composable
fun AchievementsScreen(unlocked: Set<String>, onBack: () -> Unit) {
    // The status-bar and navigation-bar insets are applied before the horizontal padding, so the
    // header and the last cards sit clear of system bars on edge-to-edge layouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    "🏆 Ачивки",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The first number is the size of the unlocked set and the second is the length of
                // ACHIEVEMENTS. For example, 3 ids in the set and 20 entries render "Открыто 3 из
                // 20".
                Text(
                    "Открыто ${unlocked.size} из ${ACHIEVEMENTS.size}",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
            }
            // Navigation is left entirely to the caller through onBack.
            OutlinedButton(onClick = onBack) {
                Text("←", color = MaterialTheme.colorScheme.primary)
            }
        }

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 20.dp)
        ) {
            // Keying by id keeps each card's identity when the list recomposes. LazyColumn rejects
            // duplicate keys, so ids in ACHIEVEMENTS must be unique.
            items(ACHIEVEMENTS, key = { it.id }) { ach ->
                val isUnlocked = ach.id in unlocked
                // Unlocked cards get a 2dp border in the primary color, and locked ones get a 1dp
                // dark border.
                val border = if (isUnlocked) MaterialTheme.colorScheme.primary else Color(0xFF3A2222)
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(if (isUnlocked) 2.dp else 1.dp, border),
                    color = if (isUnlocked) Color(0x1578E676) else Color(0x08FFFFFF),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Color.Unspecified lets an unlocked emoji draw in its own colors, while
                        // the lock glyph is tinted muted.
                        Text(
                            if (isUnlocked) ach.emoji else "🔒",
                            fontSize = 30.sp,
                            color = if (isUnlocked) Color.Unspecified else Color(0xFF8A7070)
                        )
                        Spacer(Modifier.width(14.dp))
                        // weight(1f) gives the text column the row width left after the emoji and
                        // spacer, so long titles wrap instead of pushing the card wider.
                        Column(Modifier.weight(1f)) {
                            Text(
                                ach.title,
                                color = if (isUnlocked) MaterialTheme.colorScheme.primary else Color(0xFF8A7070),
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 15.sp
                            )
                            Spacer(Modifier.height(2.dp))
                            // For a locked entry the description is swapped for a placeholder, so
                            // its condition stays hidden while the title remains shown.
                            Text(
                                if (isUnlocked) ach.description else "Скрыто — открой, чтобы узнать условие",
                                color = if (isUnlocked) MaterialTheme.colorScheme.onBackground
                                else Color(0xFF6E5A5A),
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
