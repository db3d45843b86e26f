/*
 * Shows the player's level, the XP still needed and the pearl count, then lists every entry of
 * SKINS with one state per row. levelProgress(xp) supplies the current level, the next level (null
 * at the top) and the fraction for the progress bar. Each row picks its state in a fixed order:
 * selected, owned, locked by level, too few pearls, otherwise buyable. Only the last case shows a
 * buy button. Buying and selecting go out through callbacks, and the rows change only when the
 * caller passes new xp, pearls, owned or currentSkin.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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
import ru.jalvitec.krevetka.data.SKINS
import ru.jalvitec.krevetka.data.Skin
import ru.jalvitec.krevetka.data.levelProgress

/** Уровень игрока и скины креветки: скины открываются уровнем и покупаются за жемчуг. */
@Composable
fun SkinsScreen(
    xp: Int,
    pearls: Int,
    currentSkin: String,
    owned: Set<String>,
    onBuy: (Skin) -> Unit,
    onSelect: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The result is destructured by position, so levelProgress must return current level, next
    // level and progress in that order.
    val (level, next, progress) = levelProgress(xp)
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
            Column(Modifier.weight(1f)) {
                Text(
                    "${level.emoji} Уровень ${level.level}: ${level.title}",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // next is null only at the top level. Otherwise the gap is next.xpRequired minus
                // xp; for example, 60 XP against a next level requiring 100 shows 40 XP.
                Text(
                    if (next == null) "Высший уровень · 🫧 $pearls" else "До уровня ${next.level}: ${next.xpRequired - xp} XP · 🫧 $pearls",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
            }
            OutlinedButton(onClick = onBack) {
                Text("←", color = MaterialTheme.colorScheme.primary)
            }
        }
        // The lambda form of LinearProgressIndicator reads progress at draw time and expects a
        // fraction from 0 to 1.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp))

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 20.dp)
        ) {
            // The skin id is the row key, so ids in SKINS must be unique.
            items(SKINS, key = { it.id }) { skin ->
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = if (skin.id == currentSkin) Color(0x1578E676) else Color(0x08FFFFFF),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(
                        modifier = Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${skin.emoji} ${skin.name}",
                            color = MaterialTheme.colorScheme.onBackground,
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 15.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // Order matters. Ownership is checked before level and price, so an owned
                        // skin stays selectable whatever the player's level. A level lock is shown
                        // even when pearls would suffice. Example: at level 2 with 50 pearls, a
                        // level-3 skin shows the lock, and a level-2 skin costing 40 shows the buy
                        // button.
                        when {
                            skin.id == currentSkin -> Text("✅ Выбран", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                            skin.id in owned -> PearlButton("Выбрать", { onSelect(skin.id) })
                            level.level < skin.level -> Text("🔒 Уровень ${skin.level}", color = Color(0xFF8A7070), fontSize = 13.sp)
                            // The comparison is strict, so pearls equal to the cost pass on to the
                            // buy button; 40 pearls can buy a 40-pearl skin.
                            pearls < skin.cost -> Text("Нужно ${skin.cost} 🫧", color = Color(0xFF8A7070), fontSize = 13.sp)
                            else -> WaveButton("Купить за ${skin.cost} 🫧", { onBuy(skin) })
                        }
                    }
                }
            }
        }
    }
}
