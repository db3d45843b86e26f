/*
 * Draws the codex of all cards for the current mood: a header with a count and two buttons, then a
 * lazy list with one panel per card. A panel is open only when the key built from the card id and
 * the lowercased mood name, such as "2:angry", is in the collected set. So the same card can be
 * open in one mood and locked in the other. Switching mood recomposes every row against different
 * keys without touching the set. Both callbacks go straight to the header buttons, and the screen
 * keeps no state of its own.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.foundation.BorderStroke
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
import ru.jalvitec.krevetka.data.Card
import ru.jalvitec.krevetka.data.Mood
import ru.jalvitec.krevetka.data.Rarity

/**
 * Креветкодекс: все карточки; открытые в текущем настроении показывают диагноз,
 * остальные закрыты.
 */
@Composable
fun CollectionScreen(
    cards: List<Card>,
    mood: Mood,
    collected: Set<String>,
    onAchievements: () -> Unit,
    onBack: () -> Unit,
) {
    // The system bar paddings come before the horizontal padding, so the content stays clear of
    // the bars that edge-to-edge drawing leaves uncovered.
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
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title column only the width left after the two buttons are
            // measured, so a long count cannot push the buttons off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "📖 Креветкодекс",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // Every card counts twice, once per mood, as on the aquarium badge.
                Text(
                    "Собрано ${collected.size} из ${cards.size * 2}",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
            }
            // Each button only calls the lambda it is given, so where the player goes next is
            // decided by the caller.
            OutlinedButton(onClick = onAchievements) { Text("🏆") }
            OutlinedButton(onClick = onBack) {
                Text("←", color = MaterialTheme.colorScheme.primary)
            }
        }

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = 20.dp)
        ) {
            // The card id is the row key, so ids must be unique in cards, because LazyColumn
            // rejects duplicate keys.
            items(cards, key = { it.id }) { card ->
                val isOpen = "${card.id}:${mood.name.lowercase()}" in collected
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, if (isOpen) MaterialTheme.colorScheme.primary else Color(0xFF3A2222)),
                    color = if (isOpen) Color(0x1578E676) else Color(0x08FFFFFF),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(14.dp)) {
                        if (isOpen) {
                            // A null label draws no rarity line, and the diagnosis becomes the
                            // first text in the panel.
                            Rarity.label(card.rarity)?.let { Text(it, color = KrevetkaColors.gold, fontSize = 12.sp) }
                            // The diagnosis comes from the texts of the same mood that decided
                            // isOpen. An open panel therefore never shows the other mood's text.
                            Text(
                                "«${card.texts(mood).diagnosis}»",
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 15.sp
                            )
                        } else {
                            // A locked row shows only the card number, so the diagnosis stays
                            // hidden until the card is collected in this mood.
                            Text("🔒 №${card.id} — ещё не выпадала", color = Color(0xFF8A7070), fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }
}
